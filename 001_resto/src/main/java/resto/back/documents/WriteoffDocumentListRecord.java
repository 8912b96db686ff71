package resto.back.documents;

import resto.back.accounting.Account;
import resto.db.DataClass;

/** The list row of a write-off: also the account written off to. */
@DataClass
public class WriteoffDocumentListRecord extends EditableDocumentListRecord {
    private Account accountTo;

    public WriteoffDocumentListRecord() {
    }

    public void setAccountTo(Account accountTo) {
        this.accountTo = accountTo;
    }
}
