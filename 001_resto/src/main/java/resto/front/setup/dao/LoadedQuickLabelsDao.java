/*
 * Registers an index of label pages, keyed by department and section, with an in-memory entity
 * manager and answers lookups from that index. The index is added in the constructor, so it is in
 * place before any query.
 */
package resto.front.setup.dao;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.config.RestaurantSection;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;
import resto.front.setup.QuickLabels;
import resto.index.DefaultIndexedView;
import resto.index.IndexHashingStrategy;
import resto.utils.Pair;

/** The label pages the entity manager holds, found by department and section. */
public class LoadedQuickLabelsDao {
    /**
     * The key pairs the page's department, which may be null, with its section, and keys are
     * compared by equality. Within a key, pages are sorted by id, and the id also breaks ties.
     */
    private final DefaultIndexedView<QuickLabels, Pair<DepartmentEntity, RestaurantSection>, Guid, Guid> byDepartmentAndSection =
            DefaultIndexedView.createIndexedView("QuickLabels_departmentSection",
                    labels -> Pair.create(labels.getDepartmentNullable(), labels.getSection()),
                    QuickLabels::getId, IndexHashingStrategy.EQUALITY);

    public LoadedQuickLabelsDao(@NotNull AbstractMemoryEntityManager entityManager) {
        entityManager.addIndexedView(QuickLabels.class, byDepartmentAndSection);
    }

    /** Deleted ones included; section null: the department's global pages. */
    @NotNull
    public List<QuickLabels> getQuickLabels(@NotNull DepartmentEntity department, @Nullable RestaurantSection section) {
        // The lookup pair must equal a stored pair exactly, so a null section matches only pages
        // whose own section is null.
        return byDepartmentAndSection.getAll(Pair.create(department, section));
    }
}
