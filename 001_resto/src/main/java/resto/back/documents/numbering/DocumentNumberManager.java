package resto.back.documents.numbering;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.utils.DateUtils;

/**
 * Gives out document numbers: one counter ({@link DocumentNumberingState}) per year, document type
 * and department, formatted by the template of {@link DocumentNumberingSettings} ("####" when none
 * applies).
 */
public class DocumentNumberManager {
    static final String DEFAULT_TEMPLATE = "####";

    /** The next numbers of documents of the type (of no department). */
    @NotNull
    public List<String> generateNew(@NotNull DocumentType type, int count) {
        return getState(type, null).getNextNumbers(count);
    }

    /** The next number for the document, by its type and department. */
    @NotNull
    public String generateNew(@NotNull AbstractDocument<?> document) {
        return getState(document.getType(), getDepartment(document)).getNew(document);
    }

    /** Moves the counter of the document's type and department past the saved document's number. */
    public void onDocumentSaved(@NotNull AbstractDocument<?> document) {
        getState(document.getType(), getDepartment(document)).updateAutoIncrementValue(document);
    }

    /** The department numbering goes by: the document's single department, else none. */
    @Nullable
    private static DepartmentEntity getDepartment(@NotNull AbstractDocument<?> document) {
        Set<DepartmentEntity> departments = document.getDepartments();
        return departments != null && departments.size() == 1 ? departments.iterator().next() : null;
    }

    @NotNull
    private static DocumentNumberingState getState(@NotNull DocumentType type, @Nullable DepartmentEntity department) {
        int year = DateUtils.currentYear();
        return RestoServiceLocator.get(EntityManager.class).getAll(DocumentNumberingState.class).stream()
                .filter(state -> state.getDocumentType() == type && state.getYear() == year
                        && Objects.equals(state.getDepartment(), department))
                .findFirst()
                .orElseGet(() -> {
                    DocumentNumberingState state = new DocumentNumberingState(type, department);
                    state.save();
                    return state;
                });
    }

    /**
     * The template for the type in the department: that of the department's own settings, else
     * of the settings of the whole corporation (those with no department set), else the default.
     */
    @NotNull
    static String getTemplate(@NotNull DocumentType type, @Nullable DepartmentEntity department) {
        return RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(DocumentNumberingSettings.class).stream()
                .filter(settings -> settings.getDocumentType() == type)
                .filter(settings -> settings.getDepartments() == null
                        || department != null && settings.getDepartments().contains(department))
                .min(Comparator.comparing(settings -> settings.getDepartments() == null))
                .map(DocumentNumberingSettings::getTemplate)
                .orElse(DEFAULT_TEMPLATE);
    }
}
