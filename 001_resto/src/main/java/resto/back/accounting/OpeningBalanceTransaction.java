/*
 * Records an account's starting balance as a deprecated transaction entity. It moves the account's
 * start balance sum, dated by its start balance date, from the cafe's opening-balance account to
 * the account itself. Editing is never refused.
 */
package resto.back.accounting;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import resto.front.CafeSetup;

/**
 * Стартовое сальдо по счету.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("OpBT")
@Deprecated
public class OpeningBalanceTransaction extends AccountingTransaction {
    protected OpeningBalanceTransaction() {}

    /**
     * CafeSetup.getCafe() must return a cafe here, because it supplies the source account.
     */
    public OpeningBalanceTransaction(Account account) {
        super(
            account.getStartBalanceDate(),
            TransactionType.OPENING_BALANCE,
            new AccountingTransactionPart(CafeSetup.getCafe().getAccounts().getOpeningBalance()),
            new AccountingTransactionPart(account),
            account.getStartBalanceSum()
        );
    }

    protected void checkEditingAllowed() {
        // редактирование разрешено всегда
    }

    /**
     * The opened account is the target side of the posting, since the constructor passes it as the
     * second transaction part.
     */
    public Account getOpenedAccount() {
        return getAccountTo();
    }
}
