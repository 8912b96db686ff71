/*
 * Hibernate type that maps TransactionType values through the generic EnumStringType base.
 */
package resto.back.accounting;

import resto.db.hibernate.type.EnumStringType;

public class TransactionTypeMapping extends EnumStringType<TransactionType> {
    public TransactionTypeMapping() {
        super(TransactionType.class);
    }
}
