/*
 * Hibernate type that stores NoticeType values through EnumStringType.
 */
package resto.back.notices;

import resto.db.hibernate.type.EnumStringType;

public class NoticeTypeMapping extends EnumStringType<NoticeType> {
    public NoticeTypeMapping() {
        // Binds the generic enum-string type to NoticeType.
        super(NoticeType.class);
    }
}
