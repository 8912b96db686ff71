/*
 * Data row of a consolidated order. It ties a product and its amounts to exactly one source,
 * either a store or a supplier user, and to a destination department and store, plus table and
 * container details. The full constructor enforces the one-source rule and then assigns every
 * field as given. Afterwards only the stores, department, product, amounts and production order id
 * have setters. The table, container, comment and position fields have only getters.
 */
package resto.chain.production;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.front.User;

/**
 * Строка сводного заказа.
 */
@DataClass
public class ConsolidatedOrderField {
    
    //Guid накладной производственного заказа, попавшего в сводный(один из)
    private Guid productionOrderDocumentID;

    //Привязка к подразделению и его cключу
    @Nullable
    private Store storeFrom;
    
    @Nullable
    private User supplierFrom;
    
    /**
     * Neither departmentTo nor storeTo is null-checked in the constructor. getStoreTo and
     * setStoreTo treat storeTo as nullable.
     */
    private DepartmentEntity departmentTo;
    private Store storeTo;
    
    /**
     * Non-null for objects from the full constructor, which stores the product as given. The
     * no-arg constructor sets it to null.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;
    
    //Сводное количество
    private BigDecimal amount;
    //Сводное количество без коэффициента
    private BigDecimal amountOriginal;
    
    //Количество полученное в приготовленной продукции
    private BigDecimal realAmount;
    //remainder          - Остаток по продукции 
    private BigDecimal remainder;
    
    //Контейнер
    private Guid containerId;
    
    //Поля с содержимым контейнеров
    //Номер стола
    private String tabName;
    //Номер блюда
    private int tabNum;
    //Номер контейнера
    private Guid containerGuid;
    //Комментарий к контейнеру
    private String comment;
    
    /**
     * A boxed Integer, so it may be null, and nothing here checks its range.
     */
    private Integer position;
    
    /**
     * Sets only product to null and leaves every other field at its Java default. The source check
     * in the full constructor does not run on this path.
     */
    @ConstructorWithoutArgs
    @SuppressWarnings("unused")
    protected ConsolidatedOrderField() {
        this.product=null;
    }
    
    /**
     * The last parameter, container, is stored in containerId and is distinct from the earlier
     * containerGuid. Both are Guid, so callers must keep them in the right positions.
     */
    public ConsolidatedOrderField(Guid productionOrderDocumentID,
                                  @Nullable Store storeFrom,
                                  @Nullable User supplierFrom,
                                  DepartmentEntity departmentTo,
                                  Store storeTo, @org.jetbrains.annotations.NotNull Product product,
                                  BigDecimal amount,
                                  BigDecimal amountOriginal,
                                  BigDecimal realAmount,
                                  BigDecimal remainder,
                                  String tabName,
                                  int tabNum,
                                  Guid containerGuid,
                                  String comment,
                                  Integer position,
                                  Guid container) {
        // Exactly one of storeFrom and supplierFrom must be non-null. Both null gives true == true
        // and throws. Both set gives false == false and throws. storeFrom set with supplierFrom
        // null gives false == true and passes.
        if ((storeFrom==null)==(supplierFrom==null))
            throw new IllegalArgumentException(
                    String.format("One and only one of parameters 'storeFrom', 'supplierFrom' must be null. " +
                                    "Actual values were: storeFrom = [%s], supplierFrom = [%s].",
                            storeFrom,
                            supplierFrom));

        // Every argument is stored as given. There are no null checks beyond the source rule and
        // no defaults for the BigDecimal amounts.
        this.productionOrderDocumentID = productionOrderDocumentID;
        this.storeFrom = storeFrom;
        this.supplierFrom = supplierFrom;
        this.departmentTo = departmentTo;
        this.storeTo = storeTo;
        this.product = product;
        this.amount = amount;
        this.amountOriginal = amountOriginal;
        this.realAmount = realAmount;
        this.remainder = remainder;
        this.tabName = tabName;
        this.tabNum = tabNum;
        this.containerGuid = containerGuid;
        this.comment = comment;
        this.position = position;
        this.containerId = container;
    }

    /**
     * Returns what the constructor received as its last parameter, container.
     */
    public Guid getContainerId() {
        return containerId;
    }

    @Nullable
    public Store getStoreFrom() {
        return storeFrom;
    }

    public void setStoreFrom(@Nullable final Store storeFrom) {
        this.storeFrom = storeFrom;
    }

    public DepartmentEntity getDepartmentTo() {
        return departmentTo;
    }

    public void setDepartmentTo(DepartmentEntity departmentTo) {
        this.departmentTo = departmentTo;
    }

    @Nullable
    public Store getStoreTo() {
        return storeTo;
    }

    public void setStoreTo(@Nullable final Store storeTo) {
        this.storeTo = storeTo;
    }

    public @org.jetbrains.annotations.NotNull Product getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull final Product product) {
        this.product = product;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(final BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountOriginal() {
        return amountOriginal;
    }

    public void setAmountOriginal(final BigDecimal amountOriginal) {
        this.amountOriginal = amountOriginal;
    }

    public BigDecimal getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(final BigDecimal realAmount) {
        this.realAmount = realAmount;
    }

    public BigDecimal getRemainder() {
        return remainder;
    }

    public void setRemainder(final BigDecimal remainder) {
        this.remainder = remainder;
    }

    public Guid getProductionOrderDocumentID() {
        return productionOrderDocumentID;
    }

    public void setProductionOrderDocumentID(final Guid productionOrderDocumentID) {
        this.productionOrderDocumentID = productionOrderDocumentID;
    }

    public String getTabName() {
        return tabName;
    }

    public int getTabNum() {
        return tabNum;
    }

    public Guid getContainerGuid() {
        return containerGuid;
    }

    public String getComment() {
        return comment;
    }

    public Integer getPosition() {
        return position;
    }

}
