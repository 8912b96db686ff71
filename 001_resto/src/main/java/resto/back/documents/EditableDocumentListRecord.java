package resto.back.documents;

import resto.db.DataClass;

/** The list row of a document that automatic processing may create and lock. */
@DataClass
public class EditableDocumentListRecord extends AccountingDocumentListRecord {
    private boolean editable = true;
    private boolean automatic;
    private boolean disableUserSaving;

    public EditableDocumentListRecord() {
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    public void setDisableUserSaving(boolean disableUserSaving) {
        this.disableUserSaving = disableUserSaving;
    }
}
