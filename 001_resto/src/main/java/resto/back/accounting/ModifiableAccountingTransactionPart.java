package resto.back.accounting;

/**
 * A copy of a transaction part to be changed without touching the transaction it came from;
 * {@link #unmodifiable()} gives a plain part again.
 */
public class ModifiableAccountingTransactionPart extends AccountingTransactionPart {
    public ModifiableAccountingTransactionPart(AccountingTransactionPart part) {
        super(part);
    }

    @Override
    public AccountingTransactionPart unmodifiable() {
        return new AccountingTransactionPart(this);
    }
}
