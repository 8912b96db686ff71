package resto.back.documents;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;

import resto.chain.corporation.DepartmentEntity;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.XMLConverter;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.DateUtils;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

/**
 * A document: a numbered, dated list of items with a status. Each concrete document class is a
 * Hibernate entity of its own table, held by the entity manager like other cached entities; its
 * items are rows of their own table, saved with it.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractDocument<I extends DocumentItem> extends CachedEntity implements Document<I>, Validatable {
    public static final ComparableProperty<Date> DATE_INCOMING = new ComparableProperty<>("dateIncoming");
    public static final Property<DocumentStatus> STATUS = new Property<>("status");

    @Column(length = 64, nullable = false)
    private String documentNumber;

    /** The date the document takes effect. */
    @Column(nullable = false)
    protected Date dateIncoming;

    @Enumerated(EnumType.STRING)
    @Column(length = 16, nullable = false)
    protected DocumentStatus status = DocumentStatus.NEW;

    @Type(type = "text")
    @DefaultNull
    @Nullable
    private String comment;

    @DefaultNull
    @Nullable
    private Date dateCreated;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private User userCreated;

    @DefaultNull
    @Nullable
    private Date dateModified;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    private User userModified;

    protected AbstractDocument() {
    }

    protected AbstractDocument(@NotNull Guid id, @NotNull String documentNumber, @NotNull Date dateIncoming) {
        super(id);
        this.documentNumber = documentNumber;
        this.dateIncoming = DateUtils.copyDateNotNull(dateIncoming);
    }

    public abstract DocumentType getType();

    /** The live item list. */
    protected abstract List<I> getModifiableItems();

    /** Adds an item that already refers to this document. */
    public abstract void addItem(@NotNull DocumentItem item);

    /** The departments the document concerns; null: all of them. */
    @Nullable
    public abstract Set<DepartmentEntity> getDepartments();

    @NotNull
    public List<I> getItems() {
        return Collections.unmodifiableList(getModifiableItems());
    }

    public int getItemsCount() {
        return getModifiableItems().size();
    }

    public boolean removeItem(@NotNull I item) {
        return getModifiableItems().remove(item);
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(@NotNull String documentNumber) {
        updating();
        this.documentNumber = documentNumber;
        update();
    }

    public Date getDateIncoming() {
        return dateIncoming;
    }

    /** The calendar day of the document date. */
    @NotNull
    public LocalDate getBizDay() {
        return LocalDate.fromDateFields(dateIncoming);
    }

    @Override
    public DocumentStatus getStatus() {
        return status;
    }

    protected void setStatus(@NotNull DocumentStatus status) {
        updating();
        this.status = status;
        update();
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        updating();
        this.comment = comment;
        update();
    }

    @Nullable
    public Date getDateCreated() {
        return dateCreated;
    }

    @Nullable
    public User getUserCreated() {
        return userCreated;
    }

    @Nullable
    public Date getDateModified() {
        return dateModified;
    }

    @Nullable
    public User getUserModified() {
        return userModified;
    }

    /** Stamps the document as changed (created, the first time) by the user now. */
    protected void stampModified(@Nullable User user) {
        Date now = new Date();
        if (dateCreated == null) {
            dateCreated = now;
            userCreated = user;
        }
        dateModified = now;
        userModified = user;
    }

    @Override
    public void validate(@NotNull ValidationInfo info) {
    }

    /** The row of the document in document lists. */
    public AbstractDocumentListRecord createRecord() {
        AccountingDocumentListRecord record = new AccountingDocumentListRecord();
        record.fillFrom(this);
        return record;
    }

    /** A new unsaved document like this one, with new ids and the number given. */
    public AbstractDocument<I> duplicate(String newDocumentNumber) {
        AbstractDocument<I> copy = XMLConverter.INSTANCE.deepClone(this);
        copy.setId(Guid.next());
        copy.setRevision(0);
        copy.setRevisionPart(0);
        copy.documentNumber = newDocumentNumber;
        copy.status = DocumentStatus.NEW;
        copy.dateCreated = null;
        copy.userCreated = null;
        copy.dateModified = null;
        copy.userModified = null;
        for (I item : copy.getModifiableItems()) {
            ((Entity) item).setId(Guid.next());
        }
        return copy;
    }

    @Override
    protected String toStringOverride() {
        return String.format("%s №%s %tF %s", super.toStringOverride(), documentNumber, dateIncoming, status);
    }
}
