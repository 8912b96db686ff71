package resto.back.documents;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.XMLConverter;

/** The row of a document in the document lists of the clients. */
@DataClass
public abstract class AbstractDocumentListRecord {
    private Guid documentId;
    private DocumentType documentType;
    private String documentNumber;
    private Date dateIncoming;
    private DocumentStatus status;
    @DefaultNull
    @Nullable
    private String comment;
    /** A short text of what the document holds (the product names, for one). */
    @DefaultNull
    @Nullable
    private String documentSummary;

    /** Takes the fields of the document every list shows. */
    void fillFrom(@NotNull AbstractDocument<?> document) {
        documentId = document.getId();
        documentType = document.getType();
        documentNumber = document.getDocumentNumber();
        dateIncoming = document.getDateIncoming();
        status = document.getStatus();
        comment = document.getComment();
    }

    /** Takes every field of the record (of its class and superclasses) into this one. */
    public void copyFrom(@NotNull AbstractDocumentListRecord record) {
        XMLConverter.INSTANCE.copyInto(record, this);
    }

    public void setDocumentSummary(@Nullable String documentSummary) {
        this.documentSummary = documentSummary;
    }
}
