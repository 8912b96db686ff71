/*
 * Keeps the counter for the auto-increment part of document numbers, with one row for each year,
 * document type and department. A unique index covers those three columns; on Postgres a null
 * department is mapped to a fixed value, so rows without a department are unique too. Numbers are
 * produced by a DocumentNumberBuilder that is created from this state on each call. The counter
 * changes only through setCurrentAutoIncrementValue, which writes and refreshes modified. Loader
 * deletes other rows with the same key before merging.
 */
package resto.back.documents.numbering;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.Session;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

/**
 * Состояние нумерации документов данного типа.
 */
@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = DocumentNumberingState.Loader.class)
@TableIndexes(
        @TableIndex(name = "DocumentNumberingState_key", columnNames = {"year", "documentType", "department"},
                postgresColumnNames = {"\"year\"", "documentType", "COALESCE(department, '00000000-0000-0000-0000-000000000000')"},
                unique = true)
)
public class DocumentNumberingState extends CachedEntity implements DepartmentableEntity {

    // Used only by Loader to record the rows it deletes.
    private static final RestoLogger LOG = RestoLogger.getLogger();

	// These property handles name the mapped fields, and Loader uses them to build its query for
	// conflicting rows.
	public static final Property<DocumentType> DOCUMENT_TYPE = new Property<>("documentType");
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    public static final ComparableProperty<Integer> YEAR = new ComparableProperty<>("year");

    @Type(type = "resto.back.documents.DocumentTypeMapping")
    @Column(nullable = false, length = 32)
    private DocumentType documentType;

    /**
     * Текущее значение автоинкрементной части номера документа.
     */
    @DefaultNumber(1)
    private int currentAutoIncrementValue = 1;

    @DefaultNull
    private Date modified = new Date();

    @Column(nullable = true)
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    protected DepartmentEntity department;

    private int year;

    // Sets only the year to the current one and assigns no Guid, unlike the other constructors.
    protected DocumentNumberingState() {
        year = DateUtils.currentYear();
    }

    public DocumentNumberingState(DocumentType documentType, DepartmentEntity department) {
        this(documentType, department, DateUtils.currentYear());
    }

    // Lets callers choose the year; the public constructor always passes the current year.
    protected DocumentNumberingState(DocumentType documentType, DepartmentEntity departmentEntity, int year) {
        super(Guid.next());
        this.documentType = documentType;
        this.department = departmentEntity;
        this.year = year;
    }

    // Always returns 0, whatever the state holds.
    public int getItemsCount() {
        return 0;
    }

    public int getCurrentAutoIncrementValue() {
        return currentAutoIncrementValue;
    }

    // Package-private, and an unchanged value skips both updating() and update(), so no write
    // happens and modified is not refreshed.
    void setCurrentAutoIncrementValue(int currentAutoIncrementValue) {
        if (this.currentAutoIncrementValue != currentAutoIncrementValue) {
            updating();
            this.currentAutoIncrementValue = currentAutoIncrementValue;
            update();
        }
    }

    /**
     * Получение номера для нового документа.
     */
    @NotNull
    public String getNew(AbstractDocument<?> document) {
        // A new builder is created for each document, and building the number is left entirely to
        // DocumentNumberBuilder.buildNumber(document).
        return createBuilder().buildNumber(document);
    }

    @NotNull
    public List<String> getNextNumbers(int count) {
        List<String> numbers = new ArrayList<>();
        // One builder is reused for all count calls, and a count of zero or less returns an empty
        // list.
        DocumentNumberBuilder numberBuilder = createBuilder();
        for (int i = 0; i < count; ++i) {
            numbers.add(numberBuilder.buildNumber());
        }
        return numbers;
    }

    @NotNull
    DocumentNumberBuilder createBuilder() {
        return new DocumentNumberBuilder(this);
    }

    protected void updateAutoIncrementValue(@NotNull AbstractDocument<?> document) {
        // The counter is raised to the extracted number plus one, and only when the extracted
        // number is at least the current value. With the counter at 5, an extracted 7 sets it to 8
        // and an extracted 5 sets it to 6, while an extracted 3 leaves it at 5.
        int orderNumber = createBuilder().extractAutoIncrementFrom(document);
        if (orderNumber >= getCurrentAutoIncrementValue()) {
            setCurrentAutoIncrementValue(orderNumber + 1);
        }
    }

    /**
     * Увеличивает на единицу значение автоинкрементной части номера документа.
     */
    void incrementValue() {
        // Goes through the setter, so each increment is written and stamps modified.
        setCurrentAutoIncrementValue(getCurrentAutoIncrementValue() + 1);
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType documentType) {
        // A plain assignment with no updating() or update(), unlike the counter setter.
        this.documentType = documentType;
    }

    /**
     * Сбрасывает значение автоинкрементной части номера документа.
     */
    public void reset() {
        // Has no effect when the counter is already 1, because the setter skips equal values.
        setCurrentAutoIncrementValue(1);
    }

    public Date getModified() {
        return DateUtils.copyDate(modified);
    }

    public void setModified(Date modified) {
        this.modified = DateUtils.copyDate(modified);
    }

    @Override
    public void update() {
        // The timestamp is set before super.update(), so the new modified value is saved in the
        // same write.
        this.modified = new Date();
        super.update();
    }

    @Override
    public void setDepartment(@NotNull DepartmentEntity department) {
        // Assigns the department directly, without updating() or update().
        this.department = department;
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    @Override
    public String toStringOverride() {
        return String.format("%s {%s, %d, %d}", super.toStringOverride(), documentType, year, getCurrentAutoIncrementValue());
    }

    @SuppressWarnings("NullableProblems")
    static class Loader extends CachingHibernateEntityLoader<DocumentNumberingState> {

        @Override
        public <S extends DocumentNumberingState> S updateOrMerge(@NotNull S entity) {
            Session session = HibernateSession.get();
            // The query result is copied into a list first, and the deletes then run over that
            // copy.
            Collection<DocumentNumberingState> conflictingStates = Lists.newArrayList(
                    TypedCriteria
                            .forClass(DocumentNumberingState.class)
                                .add(ID.isNotEqualTo(entity.getId()))
                                .add(DEPARTMENT.isEqualTo(entity.getDepartment()))
                                .add(DOCUMENT_TYPE.isEqualTo(entity.getDocumentType()))
                                .add(YEAR.isEqualTo(entity.getYear()))
                            .list()
            );
            for (DocumentNumberingState conflictingState : conflictingStates) {
                LOG.warn.format("Deleting conflicting state: %s", conflictingState);
                session.delete(conflictingState);
                // Each delete is flushed at once, so it reaches the database before the merge
                // writes this row.
                session.flush();
            }
            return super.updateOrMerge(entity);
        }
    }
}
