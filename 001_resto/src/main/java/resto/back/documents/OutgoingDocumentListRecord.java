/*
 * Extends the editable list row with the store and the revenue and expense accounts of an outgoing
 * invoice. The setters only assign, and nothing in this class reads these fields back.
 */
package resto.back.documents;

import resto.back.accounting.Account;
import resto.back.store.Store;
import resto.db.DataClass;

/** The list row of an outgoing (sales, returned) invoice. */
@DataClass
public class OutgoingDocumentListRecord extends EditableDocumentListRecord {
    private Store store;
    private Account revenueAccount;
    private Account expenseAccount;

    public OutgoingDocumentListRecord() {
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public void setRevenueAccount(Account revenueAccount) {
        this.revenueAccount = revenueAccount;
    }

    public void setExpenseAccount(Account expenseAccount) {
        this.expenseAccount = expenseAccount;
    }
}
