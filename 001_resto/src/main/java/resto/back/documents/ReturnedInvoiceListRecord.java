package resto.back.documents;

import resto.db.DataClass;
import resto.db.DefaultNull;

/** The list row of a returned invoice: also names the incoming invoice it returns goods of. */
@DataClass
public class ReturnedInvoiceListRecord extends OutgoingDocumentListRecord {
    @DefaultNull
    private String incomingInvoiceCaption;

    public ReturnedInvoiceListRecord() {
    }

    public void setIncomingInvoiceCaption(String incomingInvoiceCaption) {
        this.incomingInvoiceCaption = incomingInvoiceCaption;
    }
}
