package resto.back.store;

import java.util.Date;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.back.documents.AccountingDocumentListRecord;
import resto.back.documents.DocumentStatus;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * A document of what a supplier delivered (goods or services): it carries the supplier's own
 * document number and date, its tax invoice and the payment due date.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
@SuppressWarnings("rawtypes")
public abstract class AbstractIncomingDocument<T extends AbstractInvoiceItem> extends AbstractInvoiceDocument<T> {
    /** The number of the supplier's document. */
    @DefaultNull
    @Nullable
    private String incomingDocumentNumber;

    /** The date of the supplier's document. */
    @DefaultNull
    @Nullable
    private Date incomingDate;

    @DefaultNull
    @Nullable
    private Date dueDate;

    /** The employee who paid the supplier from money given on account; null if nobody did. */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private User employeePassToAccount;

    protected AbstractIncomingDocument() {
    }

    protected AbstractIncomingDocument(@NotNull Date dateIncoming, @Nullable User supplier, @NotNull String documentNumber) {
        super(dateIncoming, supplier, documentNumber);
    }

    public abstract boolean isAutomatic();

    public abstract void setAutomatic(boolean automatic);

    public abstract boolean isEditable();

    public abstract void setEditable(boolean editable);

    @Nullable
    public abstract Guid getSessionId();

    public abstract void setSessionId(@Nullable Guid sessionId);

    /** Whether the document is tied to an operational day of the front. */
    public abstract boolean isBoundToOperationalDay();

    @Nullable
    public String getIncomingDocumentNumber() {
        return incomingDocumentNumber;
    }

    @Nullable
    public Date getIncomingDate() {
        return DateUtils.copyDate(incomingDate);
    }

    @Nullable
    public Date getDueDate() {
        return DateUtils.copyDate(dueDate);
    }

    @Nullable
    public User getEmployeePassToAccount() {
        return employeePassToAccount;
    }

    /** The one department of the document; null when it has none or several. */
    @Nullable
    public DepartmentEntity getSingleDepartment() {
        Set<DepartmentEntity> departments = getDepartments();
        return departments != null && departments.size() == 1 ? departments.iterator().next() : null;
    }

    /** A document processed must name its supplier. */
    protected void validateSupplier(@Nullable DocumentStatus newStatus) {
        if (newStatus == DocumentStatus.PROCESSED && getSupplier() == null) {
            throw new DisplayableException(String.format("Document №%s has no supplier", getDocumentNumber()));
        }
    }

    @Override
    public void validateOnUserSave(@Nullable DocumentStatus newStatus) {
        super.validateOnUserSave(newStatus);
        validateSupplier(newStatus);
    }

    @Override
    public AccountingDocumentListRecord createRecord() {
        AccountingDocumentListRecord record = super.createRecord();
        record.setDueDate(dueDate);
        return record;
    }
}
