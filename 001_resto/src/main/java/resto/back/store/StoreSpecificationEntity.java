/*
 * Persists a StoreSpecification as a cached entity, together with a dateTo date that defaults to
 * DateUtils.MAX_DATE. The specification is written through the XMLSerializableType column type.
 * Both setters call updating() before the assignment and update() after it, and that order has to
 * be kept. DateLoader registers loading of these entities by dateTo. Callers read the rule through
 * getPredicate, which treats a missing specification as SetPredicate.getAny().
 */
package resto.back.store;

import com.google.common.base.Function;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import resto.chain.corporation.DepartmentEntity;
import resto.db.CachedEntity;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.ComparableProperty;
import resto.db.loaders.TimestampedEntityLoader;
import resto.utils.DateUtils;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = StoreSpecificationEntity.DateLoader.class)
public class StoreSpecificationEntity extends CachedEntity {

    /**
     * Names the persisted dateTo field; DateLoader passes it together with FUNCTION_DATE_TO.
     */
    public static final ComparableProperty<Date> PROPERTY_DATE_TO = new ComparableProperty<>("dateTo");
    
    public static final Function<StoreSpecificationEntity, Date> FUNCTION_DATE_TO = p -> p.getDateTo();

    /**
     * Goes through getPredicate, so an entity without a specification yields SetPredicate.getAny()
     * rather than null.
     */
    public static final Function<StoreSpecificationEntity, SetPredicate<DepartmentEntity>> FUNCTION_STORE_SPECIFICATION = p -> p.getPredicate();

    /**
     * The column holds the specification serialized by XMLSerializableType, with className and
     * fieldName passed as type parameters.
     */
    @Type(
            type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "StoreSpecificationEntity"),
                    @Parameter(
                            name = "fieldName",
                            value = "storeSpecification"
                    )
            }
    )
    private StoreSpecification storeSpecification;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateTo = DateUtils.MAX_DATE;

    public int getItemsCount() {
        return 0;
    }

    public StoreSpecificationEntity() {
        // Each instance gets a fresh id from Guid.next(), and storeSpecification stays null until
        // it is set.
        super(Guid.next());
    }

    public StoreSpecificationEntity(SetPredicate<DepartmentEntity> storePredicate) {
        super(Guid.next());
        this.storeSpecification = new StoreSpecification(storePredicate);
    }

    public StoreSpecification getStoreSpecification() {
        return storeSpecification;
    }

    public void setStoreSpecification(StoreSpecification storeSpecification) {
        updating();
        this.storeSpecification = storeSpecification;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateTo() {
        return dateTo;
    }

    @Override
    protected String toStringOverride() {
        return super.toStringOverride() + getPredicate();
    }

    public void setDateTo(@org.jetbrains.annotations.NotNull Date date) {
        updating();
        this.dateTo = DateUtils.copyDate(date);
        update();
    }

    public SetPredicate<DepartmentEntity> getPredicate() {
        // A null specification, as left by the no-argument constructor, answers with the any
        // predicate instead of failing.
        return storeSpecification == null ? SetPredicate.getAny() : storeSpecification.getPredicate();
    }

    public static class DateLoader extends TimestampedEntityLoader<StoreSpecificationEntity> {
        public DateLoader() {
            // Hands the loader the entity class, the dateTo property and the function reading it,
            // plus two fixed flags.
            super(StoreSpecificationEntity.class, PROPERTY_DATE_TO, FUNCTION_DATE_TO, true, false);
        }
    }
}
