/*
 * Persistent consolidated production order of type CONSOLIDATED_ORDER. It owns a sorted list of
 * ConsolidatedOrderItem rows and records the department it was posted to and the time its amounts
 * last changed. Items enter through addItem, which expects each item to already point at this
 * document. The base class reaches the live list through getModifiableItems. Each setter places
 * its change between updating() and update().
 */
package resto.chain.production;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.utils.DateUtils;

/**
 * Сводный заказ производства
 * 
 */
@Entity
@RootCachedEntity(loader=LoadedDocuments.Loader.class)
@Access(value=AccessType.FIELD)
public class ConsolidatedOrderDocument extends AbstractDocument {
    
    //Дополнительные поля
    //Подразделение куда проведен сводный заказ
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private DepartmentEntity departmentTo;
    
    /**
     * The string matches the departmentTo field name, so the field and this string must be renamed
     * together.
     */
    public static final Property<DepartmentEntity> 
        DEPARTMENT_TO = new Property<DepartmentEntity>("departmentTo");
       
    //Дата последнего изменения количеств в сводном заказе
    @DefaultNull
    private Date dateChangedAmounts;
    
    /**
     * Mapped by the document field of ConsolidatedOrderItem and loaded eagerly. Hibernate keeps
     * the list in DocumentItem.NumComparator order. With DELETE_ORPHAN, an item removed from the
     * list is deleted rather than left behind.
     */
    @NotNull
    @OneToMany(cascade=CascadeType.ALL,
            fetch=FetchType.EAGER,
            mappedBy="document")
    @Cascade({org.hibernate.annotations.CascadeType.ALL,
            org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @Sort(type=SortType.COMPARATOR, comparator=DocumentItem.NumComparator.class)
    @org.jetbrains.annotations.NotNull
    private List<ConsolidatedOrderItem> items;
    
    /**
     * Leaves items null; only the public constructor starts with an empty list.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected ConsolidatedOrderDocument() {
        this.items=null;
    }

    /**
     * Returns the same departmentTo field as getDepartmentTo.
     */
    public DepartmentEntity getDepartment() {
        return departmentTo;
    }

    /**
     * Gives the document a fresh id from Guid.next() and an empty item list.
     */
    public ConsolidatedOrderDocument(@org.jetbrains.annotations.NotNull Date dateIncoming,
                                     @org.jetbrains.annotations.NotNull String documentNumber,
                                     DepartmentEntity departmentTo) {
        super(Guid.next(), documentNumber, dateIncoming);
        this.items=new ArrayList<>();
        this.departmentTo = departmentTo;
    }

    @Override
    protected List<ConsolidatedOrderItem> getModifiableItems() {
        return items;
    }

    public void addItem(@org.jetbrains.annotations.NotNull ConsolidatedOrderItem item) {
        // This check runs only when assertions are enabled. The item receives its document in its
        // own constructor, so build it with this document before adding it.
        assert item.getDocument() == this;
        items.add(item);
    }

    @Override
    public DocumentType getType() {
        return DocumentType.CONSOLIDATED_ORDER;
    }
    
    public void setDepartmentTo(DepartmentEntity department) {
        updating();
        this.departmentTo = department;
        update();
    }
    
    public DepartmentEntity getDepartmentTo() {
        return this.departmentTo;
    }
    
    public void setDateChangedAmounts(Date date) {
        updating();
        this.dateChangedAmounts = DateUtils.copyDate(date);
        update();
    }
    
    public Date getDateChangedAmounts() {
        return this.dateChangedAmounts;
    }

    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        // Always returns null rather than a set.
        return null;
    }

    @Override
    public void addItem(@org.jetbrains.annotations.NotNull final DocumentItem item) {
        // Casts the item, so any DocumentItem that is not a ConsolidatedOrderItem throws
        // ClassCastException.
        addItem((ConsolidatedOrderItem) item);
    }
}
