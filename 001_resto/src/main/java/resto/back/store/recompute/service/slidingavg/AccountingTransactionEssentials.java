/*
 * Carries the essential data of one accounting transaction as an event tied to a department: the
 * from and to parts, the sum and the transaction type. Only the sum can be changed after creation;
 * the parts and the type are read through getPart and getType.
 */
package resto.back.store.recompute.service.slidingavg;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionType;
import resto.chain.corporation.DepartmentableEntity;
import resto.event.RestoEvent;

public class AccountingTransactionEssentials extends RestoEvent implements DepartmentableEntity {

	@Embedded
	@NotNull
	@org.jetbrains.annotations.NotNull
	private AccountingTransactionPart from;

	@Embedded
	@NotNull
	@org.jetbrains.annotations.NotNull
	private AccountingTransactionPart to;

	protected BigDecimal sum;

	@Type(type="resto.back.accounting.TransactionTypeMapping")
	@Column(length=20)
	@NotNull
	@org.jetbrains.annotations.NotNull
	private TransactionType type;

	@Override public int getItemsCount() {
		// Always reports zero items, whatever the parts hold.
		return 0;
	}

	@Override
	public AccountingTransactionPart getPart(final AccountingTransaction.PartType partType) {
		// Any part type other than TO, including null, returns the from part.
		return partType == AccountingTransaction.PartType.TO ? to : from;
	}

	@org.jetbrains.annotations.NotNull
    public TransactionType getType() {
        return type;
    }

	public BigDecimal getSum() {
		return sum;
	}

	public void setSum(final BigDecimal sum) {
		this.sum = sum;
	}

	@Override
	public String toStringOverride() {
		// The id and date come from the event base; the other values are this record's own fields.
		return String.format("AccountingTransactionEssentials{%s, %s, type=%s, sum=%s, from=%s, to=%s}",
				getId(), getDate(), type, sum, from, to
		);
	}
}
