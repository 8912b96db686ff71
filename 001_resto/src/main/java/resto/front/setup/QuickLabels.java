/*
 * Keeps one department's layout of quick labels, optionally for one restaurant section, as a
 * persisted entity. It maps screen positions (day, page, x, y) to Guids, and also holds page
 * names, grouped pages, a search flag and a weekday flag. Lookups go through getInstance, which
 * asks the DAO, skips deleted entries and creates only section-less layouts on demand. Changes to
 * department, section and the label map are wrapped in updating() and update(), and single-label
 * edits also stamp lastChanged.
 */
package resto.front.setup;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.config.RestaurantSection;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.setup.dao.LoadedQuickLabelsDao;
import resto.utils.log4j.RestoLogger;

/**
 * Этикетки блюд, расположенные по страницам.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class QuickLabels extends PersistedEntity implements DepartmentableEntity {
    public static final RestoLogger LOG = RestoLogger.getLogger(QuickLabels.class);

    /**
     * Конструктор без аргументов, отдел остаётся пустым.
     */
    @ConstructorWithoutArgs
    protected QuickLabels() {
        department = null;
    }

    /**
     * Конструктор описания страниц с блюдами
     */
    public QuickLabels(Guid id, @org.jetbrains.annotations.NotNull DepartmentEntity department, @Nullable RestaurantSection section) {
        // Ends with save(), so building an instance persists it at once under the given id, with
        // no check for an existing layout of the same department and section.
        super(id);
        isDependsOnWeekDay = false;
        this.department = department;
        this.section = section;
        save();
    }

    public QuickLabels(Guid id, @org.jetbrains.annotations.NotNull DepartmentEntity department) {
        // Unlike the three-argument form, section is never set and stays null, making this a
        // global layout; isDependsOnWeekDay keeps Java's false default.
        super(id);
        this.department = department;
        save();
    }

    /**
     * Получает этикетки для отдела и секции, создаёт их при отсутствии, но только глобальные (без секции).
     */
    @org.jetbrains.annotations.NotNull
    public static QuickLabels getInstance(@org.jetbrains.annotations.NotNull DepartmentEntity department, @Nullable RestaurantSection section) {
        // Delegates with create=true and turns a null result into a NullPointerException, which
        // happens when a non-null section has no live labels, since only section-less layouts are
        // created.
        return Objects.requireNonNull(getInstance(department, section, true), "New QuickLabels not created for " + section);
    }

    @Nullable
    public static QuickLabels getInstance(@org.jetbrains.annotations.NotNull DepartmentEntity department, @Nullable RestaurantSection section, boolean create) {
        final LoadedQuickLabelsDao quickLabelsDao = RestoServiceLocator.get(LoadedQuickLabelsDao.class);
        // Deleted entries are dropped before counting. With two or more live results, a warning
        // lists every id and the first one in DAO order is returned. With none, a new layout is
        // created and saved only when section is null and create is true; otherwise null is
        // returned.
        final List<QuickLabels> res = quickLabelsDao.getQuickLabels(department, section).stream().filter(labels -> !labels.isDeleted()).collect(Collectors.toList());
        if (res.size() > 1) {
            LOG.warn.format("Too many QuickLabels for given department %s and section %s: %s",
                    department.getId(), section == null ? "null" : section.getId(),
                    Lists.newArrayList(Iterators.transform(res.iterator(), QuickLabels::getId)));
            return res.get(0);
        } else if (res.size() == 1) {
            return res.get(0);
        } else if (res.isEmpty() && section == null && create) {
            return new QuickLabels(Guid.next(), department, null);
        } else {
            return null;
        }
    }

    @Updatable
    @DefaultBool(false)
    private boolean isDependsOnWeekDay;
    public boolean isDependsOnWeekDay() {return isDependsOnWeekDay; }
    public void setIsDependsOnWeekDay(boolean isDependOnWeekDay) {isDependsOnWeekDay = isDependOnWeekDay;}

    @NotNull
    @Updatable
    private List<Guid> groupsInPages = new ArrayList<>();
    /**
     * Returns the live list, not a copy.
     */
    public List<Guid> getGroupsInPages() {
        return groupsInPages;
    }
    /**
     * This setter, like setShowSearch and setPageNames, assigns without the updating()/update()
     * pair that setDepartment, setSection and the label setters use.
     */
    public void setGroupsInPages(List<Guid> groupsInPages) {
        this.groupsInPages = groupsInPages;
    }

    @Updatable
    private boolean showSearch;
    public boolean isShowSearch() {
        return showSearch;
    }
    public void setShowSearch(boolean showSearch) {
        this.showSearch = showSearch;
    }

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private DepartmentEntity department;
    @org.jetbrains.annotations.NotNull
    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }
    /** Разрешено возвращать null, если объект создан конструктором без параметра department. **/
    @Nullable
    public DepartmentEntity getDepartmentNullable() {
        return this.department;
    }
    @Override
    public void setDepartment(@org.jetbrains.annotations.NotNull DepartmentEntity department) {
        // updating() before and update() after bracket the tracked change. The same pattern wraps
        // every change to section and labels.
        updating();
        this.department = department;
        update();
    }

    @Updatable
    private RestaurantSection section;
    public RestaurantSection getSection() {
        return section;
    }
    public void setSection(RestaurantSection section) {
        updating();
        this.section = section;
        update();
    }

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private Map<LabelPosition, Guid> labels = new HashMap<>();
    /**
     * Because a copy is returned, putting entries into it changes nothing stored. Use setLabel,
     * removeLabel or clearLabels instead.
     */
    @org.jetbrains.annotations.NotNull
    public Map<LabelPosition, Guid> getLabels() {
        return new HashMap<>(labels); // Возвращается копия, внутренний экземпляр не отдаётся наружу
    }
    public void setLabels(@org.jetbrains.annotations.NotNull Map<LabelPosition, Guid> labels) {
        updating();
        // Stores the caller's map itself and, unlike setLabel, does not refresh lastChanged.
        this.labels = labels;
        update();
    }
    /**
     * Putting at an occupied position replaces the earlier Guid, because positions compare by
     * value.
     */
    public void setLabel(LabelPosition position, Guid value) {
        updating();
        labels.put(position, value);
        lastChanged = new Date();
        update();
    }
    /**
     * The int day is boxed, so positions made here always have a non-null day. A null day only
     * arrives through a LabelPosition built by the caller.
     */
    public void setLabel(int day, int page, int x, int y, Guid value) {
        setLabel(new LabelPosition(day, page, x, y), value);
    }
    public void clearLabels() {
        updating();
        labels.clear();
        lastChanged = new Date();
        update();
    }
    /**
     * Removal matches by value. removeLabel(null, 0, 1, 2) removes the entry at
     * LabelPosition(null, 0, 1, 2) but not one at day 1 with the same page and cell. A missing
     * position leaves the map unchanged, yet lastChanged is still refreshed.
     */
    public void removeLabel(@Nullable Integer day, int page, int x, int y) {
        updating();
        labels.remove(new LabelPosition(day, page, x, y));
        lastChanged = new Date();
        update();
    }

    @NotNull
    @Updatable
    @org.jetbrains.annotations.NotNull
    private List<String> pageNames = new ArrayList<>();

    @org.jetbrains.annotations.NotNull
    public List<String> getPageNames() {
        return pageNames;
    }
    public void setPageNames(@org.jetbrains.annotations.NotNull List<String> pageNames) {
        this.pageNames = pageNames;
    }

    @Updatable
    private Date lastChanged = new Date();

    public Date getLastChanged() {
        return lastChanged;
    }

    /**
     * Позиция на экране
     */
    @DataClassEntityField
    public static class LabelPosition {
        /**
         * A null day is a key value distinct from every number. All four fields are final, so a
         * position cannot change while it is used as a map key.
         */
        @Nullable
        private final Integer day;
        private final int page;
        private final int x;
        private final int y;

        /**
         * The protected no-argument form yields a null day, page 0 and cell (0, 0).
         */
        protected LabelPosition() {
            day = null;
            page = 0;
            x = 0;
            y = 0;
        }

        public LabelPosition(@Nullable Integer day, int page, int x, int y) {
            this.day = day;
            this.page = page;
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The exact getClass comparison means an instance of a subclass never equals a
            // LabelPosition, even when all fields match.
            if (o == null || getClass() != o.getClass()) return false;
            LabelPosition that = (LabelPosition) o;
            return Objects.equals(that.day, day) && page == that.page &&
                   x == that.x && y == that.y;
        }

        @Override
        public int hashCode() {
            return Objects.hash(day, page, x, y);
        }

        @Nullable
        public Integer getDay() {
            return day;
        }

        public int getPage() {
            return page;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }
}
