package resto.back.documents;

import java.util.Date;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.TimestampedEntityLoader;
import resto.utils.DateInterval;

/** The documents the entity manager holds: those dated within the client period. */
public final class LoadedDocuments {
    private LoadedDocuments() {
    }

    /**
     * Loads the documents of one class by their date. Classes that are not documents (items kept
     * with their documents) are not cached by it.
     */
    public static class Loader<T extends CachedEntity> extends TimestampedEntityLoader<T> {
        /** Whether the upper bound of a date interval is included. */
        protected final boolean inclusive = false;

        public Loader() {
            this(null);
        }

        public Loader(Class<T> documentClass) {
            super(documentClass, AbstractDocument.DATE_INCOMING, document -> ((AbstractDocument<?>) document).getDateIncoming(), false, false);
        }

        @Override
        public boolean isCacheable() {
            return AbstractDocument.class.isAssignableFrom(getEntityClass());
        }

        @NotNull
        @Override
        protected Criterion createFilterCriterion(@Nullable DateInterval dateInterval) {
            return createDateCriterion(dateInterval, AbstractDocument.DATE_INCOMING, inclusive);
        }

        /** The rows whose date lies in the interval (from inclusive; to as asked); null bounds are open. */
        @NotNull
        protected Criterion createDateCriterion(@Nullable DateInterval dateInterval, @NotNull ComparableProperty<Date> property,
                                                boolean inclusive) {
            Criterion criterion = Restrictions.conjunction();
            if (dateInterval != null && dateInterval.getDateFrom() != null) {
                criterion = Restrictions.and(criterion, property.greaterOrEquals(dateInterval.getDateFrom()));
            }
            if (dateInterval != null && dateInterval.getDateTo() != null) {
                criterion = Restrictions.and(criterion, inclusive ? property.lessOrEquals(dateInterval.getDateTo())
                        : Restrictions.lt(property.getName(), dateInterval.getDateTo()));
            }
            return criterion;
        }
    }
}
