/*
 * Models an order blank, a template giving the period an order is placed for, a name, a comment,
 * the owning department and supplier, and an ordered list of tabs that each carry their own
 * product lines. The tabs are persisted with the blank as one XML text column, not as separate
 * rows, so they are read and written together with it. setBlankName, setDepartment and setSupplier
 * wrap their assignment between the base entity's updating() and update() calls. The date, comment
 * and franchise id setters assign directly. Three franchise ids back the franchise replication
 * interface.
 */
package resto.chain.production;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.db.loaders.PersistedEntityLoader;
import resto.franchise.FranchiseReplicatableEntity;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Шаблон заказов
 */
@EntityCachingPolicy(excludeFrom = {
        "FRONT_FF",
        "FRONT_TS"
})
@RootCachedEntity(loader = PersistedEntityLoader.class)
@XmlRootElement
public class ProductionOrderBlank
        extends PersistedEntity
        implements FranchiseReplicatableEntity {

    // Начало периода, для которого подается заказ
    @Updatable
    @NotNull
    @XmlElement
    @org.jetbrains.annotations.NotNull
    private Date dateStart;
    // Names the dateStart field as a comparable property; the string has to stay exactly equal to
    // the field's name.
    public static final ComparableProperty<Date> DATE_START = new ComparableProperty<>("dateStart");
    // Конец периода, для которого подается заказ
    @Updatable
    @NotNull
    @XmlElement
    @org.jetbrains.annotations.NotNull
    private Date dateEnd;
    // Дата последнего изменения бланка
    @Updatable
    @DefaultNull
    @Nullable
    private Date dateChanged;
    // Комментарий к шаблону заказов
    @Updatable
    @DefaultNull
    @Column(length = 2000)
    @XmlElement
    @Nullable
    private String comment;
    // Reference to the user who created the blank, stored through the same reference entity type
    // as the department and supplier; this class has no accessor for it.
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User userCreatedBlank;
    // Reference to the user who last changed the blank; like the creator it has no accessor here
    // and is not printed by toStringOverride.
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User userChangedBlank;
    // Human-readable blank name, written to XML and printed as "name" by toStringOverride.
    @Updatable
    @DefaultNull
    @XmlElement
    @Nullable
    private String blankName;
    // Written to XML as an ID reference, so the XML holds the department's id and not a copy of
    // the department; both getInternalBlankDepartment methods need it to be set.
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @XmlIDREF
    @Nullable
    private DepartmentEntity department;
    // Names the department field as a property; the string must match the field name.
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
    // Excluded from XML output by XmlTransient but still persisted as a reference.
    @Updatable
    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @XmlTransient
    @Nullable
    private User supplier;
    // The whole tab list, with each tab's items, is serialized into a single text column; the
    // className and fieldName parameters identify this field to the serializing type. It starts as
    // an empty list and is never reassigned here.
    @Updatable
    @NotNull
    @Type(type = "resto.db.hibernate.type.XMLSerializableType",
            parameters = {
                    @Parameter(name = "className", value = "ProductionOrderBlank"),
                    @Parameter(name = "fieldName", value = "blankTabs")
            })
    @Column(columnDefinition = "text")
    @org.jetbrains.annotations.NotNull
    private List<ProductionOrderBlankTab> blankTabs = new ArrayList<>();
    // Order time limits; they have no accessors in this class and show up only in
    // toStringOverride.
    @Updatable
    @DefaultNull
    @Nullable
    private OrderTimeLimit orderLimitTime;
    @Updatable
    @DefaultNull
    @Nullable
    private OrderTimeLimit orderEndTime;

    /**
     * Использутся для репликации между франшизами
     */
    @DefaultNull
    @XmlElement(name = "uniqueId")
    @Nullable
    private Guid franchiseUniqueId;

    // Deprecated original id, still written to XML as "originalId" and reachable through the
    // deprecated interface accessors.
    @Deprecated
    @DefaultNull
    @XmlElement(name = "originalId")
    @Nullable
    private Guid franchiseOriginalId;

    /**
     * Используется для доступа к ссылочным полям шаблонов заказов.
     */
    @DefaultNull
    @XmlElement(name = "masterId")
    @Nullable
    private Guid franchiseMasterId;

    // Leaves both period dates null, although their getters are marked not-null; they stay null
    // until setDateStart and setDateEnd are called.
    @ConstructorWithoutArgs
    public ProductionOrderBlank() {
        dateStart = null;
        dateEnd = null;
    }

    // Passes the id to the base entity and both dates through DateUtils.copyDate; every other
    // reference field starts null and the tab list empty.
    public ProductionOrderBlank(
            @org.jetbrains.annotations.NotNull Guid id,
            @org.jetbrains.annotations.NotNull Date dateStart,
            @org.jetbrains.annotations.NotNull Date dateEnd) {
        super(id);
        this.dateStart = DateUtils.copyDate(dateStart);
        this.dateEnd = DateUtils.copyDate(dateEnd);
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateStart() {
        return dateStart;
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateEnd() {
        return dateEnd;
    }

    @Nullable
    public Date getDateChanged() {
        return dateChanged;
    }

    // Goes through DateUtils.copyDate like the period setters, and unlike setBlankName does not
    // call updating() or update().
    public void setDateChanged(@Nullable Date dateChanged) {
        this.dateChanged = DateUtils.copyDate(dateChanged);
    }

    @Nullable
    public String getComment() {
        return comment;
    }

    public void setComment(@Nullable String comment) {
        this.comment = comment;
    }

    // Moves the period start without the updating()/update() bracket; setDateEnd does the same for
    // the end.
    public void setDateStart(@org.jetbrains.annotations.NotNull Date dateStart) {
        this.dateStart = DateUtils.copyDate(dateStart);
    }

    public void setDateEnd(@org.jetbrains.annotations.NotNull Date dateEnd) {
        this.dateEnd = DateUtils.copyDate(dateEnd);
    }

    @Nullable
    public String getBlankName() {
        return blankName;
    }

    // The assignment sits between updating() and update(), in that order; setDepartment and
    // setSupplier follow the same pattern.
    public void setBlankName(@Nullable String name) {
        updating();
        this.blankName = name;
        update();
    }

    public void setDepartment(@Nullable DepartmentEntity department) {
        updating();
        this.department = department;
        update();
    }

    @Nullable
    public DepartmentEntity getDepartment() {
        return department;
    }

    @Nullable
    public User getSupplier() {
        return supplier;
    }

    public void setSupplier(@Nullable User supplier) {
        updating();
        this.supplier = supplier;
        update();
    }


    // Returns the field itself, not a copy, so adding, removing or reordering tabs on the result
    // changes this blank; there is no setter for the list.
    @org.jetbrains.annotations.NotNull
    public List<ProductionOrderBlankTab> getBlankTabs() {
        return blankTabs;
    }

    @Override
    @Nullable
    public Guid getFranchiseUniqueId() {
        return franchiseUniqueId;
    }

    // Plain assignment with no updating()/update() call, like the other franchise id setters.
    @Override
    public void setFranchiseUniqueId(@Nullable Guid franchiseUniqueId) {
        this.franchiseUniqueId = franchiseUniqueId;
    }

    @Deprecated
    @Override
    @Nullable
    public Guid getFranchiseOriginalId() {
        return franchiseOriginalId;
    }

    @Deprecated
    @Override
    public void setFranchiseOriginalId(@Nullable Guid franchiseOriginalId) {
        this.franchiseOriginalId = franchiseOriginalId;
    }

    @Override
    @Nullable
    public Guid getFranchiseMasterId() {
        return franchiseMasterId;
    }

    @Override
    public void setFranchiseMasterId(@Nullable Guid franchiseMasterId) {
        this.franchiseMasterId = franchiseMasterId;
    }

    // Converts the department's Guid to a UUID; with no department it throws a RuntimeException
    // whose message includes this blank's string form, instead of returning null.
    @org.jetbrains.annotations.NotNull
    public UUID getInternalBlankDepartmentId () {
        if (department != null)
            return department.getId().toUUID();
        else
            throw new RuntimeException(String.format("DepartmentEntity of ProductionOrderBlank %s must not be null", this.toString()));
    }

    // Same null rule as getInternalBlankDepartmentId, returning the department's name.
    @org.jetbrains.annotations.NotNull
    public String getInternalBlankDepartmentName () {
        if (department != null)
            return department.getName();
        else
            throw new RuntimeException(String.format("DepartmentEntity of ProductionOrderBlank %s must not be null", this.toString()));
    }

    // Produces the base string followed by a helper block in braces, for example "<base>
    // {ProductionOrderBlank{dateStart=..., name=Weekly, department=Kitchen, supplier=null, ...}}";
    // department and supplier print by name or as the text "null", while tabs, creating and
    // changing users and franchise ids are left out.
    @Override
    public String toStringOverride() {
        return String.format("%s {%s}", super.toStringOverride(),
                MoreObjects.toStringHelper(this)
                        .add("dateStart", dateStart)
                        .add("dateEnd", dateEnd)
                        .add("dateChanged", dateChanged)
                        .add("comment", comment)
                        .add("name", blankName)
                        .add("department", department == null ? "null" : department.getName())
                        .add("supplier", supplier == null ? "null" : supplier.getName())
                        .add("orderLimitTime", orderLimitTime)
                        .add("orderEndTime", orderEndTime)
                        .toString()
        );
    }
}
