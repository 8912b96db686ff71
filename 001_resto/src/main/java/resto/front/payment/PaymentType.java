/*
 * Defines the abstract base for payment types. It is a localizable named entity carrying printing,
 * grouping, department, discount and cash-flow settings, and subclasses supply the default payment
 * method, transaction type and prepay availability. Setters bracket each change with updating()
 * and update(). validate() ties printCheque to paymentMethod, and setPrintCheque(false) clears the
 * method. The conception is derived from the document processor rather than stored. Department
 * visibility drives canReplicateTo, where a null set means every department.
 */
package resto.front.payment;

import java.util.Collection;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.InitializingBean;

import resto.DisplayableException;
import resto.back.accounting.CashFlowCategory;
import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.back.store.ProductCategory;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.config.Conception;
import resto.config.Conceptual;
import resto.core.RestoServiceLocator;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.card.DiscountCardType;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.localization.LocalizedMessages;
import resto.localization.generated.RestoServerErrors;
import resto.utils.WithCode;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields("amountEditable")
public abstract class PaymentType extends LocalizableNamePersistedEntity implements InitializingBean, MultiDepartmentableEntity, Conceptual, WithCode, Validatable {

    /**
     * признак того, что этот тип должен распечатываться в фискальном чеке.
     */
    @Updatable
    private boolean printCheque;

    /**
     * Для фискализации типу должен соответствовать тип оплаты.
     */
    @Updatable
    @DefaultNull
    @Nullable
    protected PaymentMethod paymentMethod = null;

    /**
     * признак того, что этот тип должен распечатываться в нефискальном чеке
     */
    @Updatable
    @DefaultBool(true)
    private boolean printNonFiscalCheque = true;

    /**
     * Название, отображаемое на печатных документах.
     * Если поле не задано, используется имя типа.
     */
    @Updatable
    private String chequeCaption;

    /**
     * сочетаемый тип оплаты
     */
    @Updatable
    private boolean combinable;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private PaymentGroup paymentGroup;

    /**
     * Free-text comment, null by default.
     */
    @Updatable
    @DefaultNull
    private String comment;

    /**
     * признак того, что про данный тип оплаты не надо показывать на фронте - из него нельзя пробить оплату
     */
    @Updatable
    @DefaultBool(false)
    private boolean hideInFront = false;

    /**
     * Данный тип оплаты применим только для перечисленных подразделений
     */
    @Updatable
    @DefaultNull
    @Nullable
    private Set<DepartmentEntity> departments;

    /**
     * Тип карты дисконта.
     */
    @Updatable
    @DefaultNull
    private DiscountCardType discount;

    /**
     * Фильтр продуктов, к которым применима оплата. Опциональное поле.
     */
    @Updatable
    @DefaultNull
    private Collection<ProductCategory> compatibleCategories;

    /**
     * Число копий чека об оплате этим типом
     */
    @Updatable
    @DefaultNumber(0)
    private int cashMemoChequeCopiesCount;

    /**
     * Признак того, должен ли при данном типе оплаты открываться денежный ящик.
     */
    @Updatable
    @DefaultBool(true)
    private boolean openCashDrawerOnPay = true;

    @Updatable
    @DefaultBool(false)
    private boolean setExactPrice;

    /** Категория отчета о движении денежных средств.
     * По умолчанию null.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private CashFlowCategory cashFlowCategory;

    /**
     * Флаг, показывающий, можно ли создавать данный тип оплаты извне.
     * По умолчанию - {@code false}
     */
    @Updatable
    @DefaultBool(false)
    private boolean canBeCreatedExternallyFromBiz = false;

    /**
     * Условный код вида оплаты.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private String code;

    /**
     * The stored value may be null; getPaymentProcessingType substitutes INTERNAL in that case.
     */
    @Updatable
    private PaymentProcessingType paymentProcessingType;

    /**
     * Применимый тип оплаты.
     */
    @Updatable
    @DefaultBool(true)
    private boolean isApplicablePaymentType = true;

    /**
     * No-argument constructor for the persistence layer; paymentGroup stays null until it is
     * loaded or set.
     */
    @SuppressWarnings("unused")
    protected PaymentType() {
    }

    /**
     * Создает тип оплаты.
     */
    protected PaymentType(@org.jetbrains.annotations.NotNull Guid id) {
        // Passes an empty name to the parent; group and method remain unset.
        super(id, "");
    }

    /**
     * Создает тип оплаты.
     */
    protected PaymentType(@org.jetbrains.annotations.NotNull Guid id,
                          @org.jetbrains.annotations.NotNull String name,
                          @org.jetbrains.annotations.NotNull PaymentGroup paymentGroup,
                          @Nullable PaymentMethod paymentMethod) {
        // Plain-name constructor. paymentMethod may be null, but a type that also has printCheque
        // on will then fail validate().
        super(id, name);
        this.paymentGroup = paymentGroup;
        this.paymentMethod = paymentMethod;
    }

    /**
     * Создает тип оплаты.
     */
    protected PaymentType(@org.jetbrains.annotations.NotNull Guid id,
                          @org.jetbrains.annotations.NotNull LocalizedMessages resourceId,
                          @org.jetbrains.annotations.NotNull PaymentGroup paymentGroup,
                          @Nullable PaymentMethod paymentMethod) {
        // Same as the previous constructor, but the name comes from a localized resource.
        super(id, resourceId);
        this.paymentGroup = paymentGroup;
        this.paymentMethod = paymentMethod;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // Only types that print a fiscal cheque need a method; a non-printing type with a null
        // method passes validation.
        if (printCheque) {
            if (paymentMethod == null) {
                // Records an error in info instead of throwing. The formatted text includes this
                // entity's toString(), and the displayable error carries getName().
                info.error(String.format("The method of fiscal payment type can not be null. %s", this),
                           DisplayableException.error(RestoServerErrors.PaymentType_is_fiscal_but_hasnt_payment_method, getName()));
            }
        }
    }

    /**
     * Возвращает метод оплаты по умолчанию.
     */
    @Nullable
    public abstract PaymentMethod getDefaultPaymentMethod();

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        updating();
        this.comment = comment;
        update();
    }

    public boolean isPrintCheque() {
        return printCheque;
    }

    public void setPrintCheque(boolean printCheque) {
        updating();
        this.printCheque = printCheque;
        // Turning printing off also drops the payment method, and turning it on restores nothing.
        // For example, setPrintCheque(false) followed by setPrintCheque(true) leaves paymentMethod
        // null, and validate() reports an error until setPaymentMethod is called.
        if (!printCheque) {
            this.paymentMethod = null;
        }
        update();
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Not guarded by printCheque: a method can be set on a non-printing type, and the next
     * setPrintCheque(false) clears it again.
     */
    public void setPaymentMethod(@Nullable PaymentMethod method) {
        updating();
        this.paymentMethod = method;
        update();
    }

    public boolean isPrintNonFiscalCheque() {
        return printNonFiscalCheque;
    }

    public void setPrintNonFiscalCheque(boolean printNonFiscalCheque) {
        updating();
        this.printNonFiscalCheque = printNonFiscalCheque;
        update();
    }

    public String getChequeCaption() {
        // Falls back to the entity name only when no caption is stored; an empty string is
        // returned as it is.
        return chequeCaption != null ? chequeCaption : getName();
    }

    public void setChequeCaption(String chequeCaption) {
        updating();
        this.chequeCaption = chequeCaption;
        update();
    }

    /**
     * Может ли давать сдачу
     */
    public boolean isCanGiveAChange() {
        // The base class never gives change; subclasses that can give change override this.
        return false;
    }

    public boolean isCombinable() {
        return combinable;
    }

    public void setCombinable(boolean combinable) {
        updating();
        this.combinable = combinable;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public PaymentGroup getPaymentGroup() {
        return paymentGroup;
    }

    public void setPaymentGroup(@org.jetbrains.annotations.NotNull PaymentGroup paymentGroup) {
        updating();
        this.paymentGroup = paymentGroup;
        update();
    }

    // Специализированные классы должны переопределить метод и возвращать свой тип транзакции
    public abstract TransactionType getTransactionType();

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs once Spring has configured the bean and hands the type to mergeSaveOrUpdate, as
        // PaymentSystem does.
        RestoServiceLocator.get(EntityManager.class).mergeSaveOrUpdate(this);
    }

    public String getClassName() {
        // Returns the runtime subclass name, not PaymentType; a voucher type yields
        // resto.front.payment.VoucherPaymentType.
        return this.getClass().getName();
    }

    public boolean isFiscalType() {
        // Fiscal needs both conditions. A NON_CASH type that prints a cheque is fiscal, while a
        // type in any other group is not, even with printCheque true.
        return paymentGroup == PaymentGroup.NON_CASH && printCheque;
    }

    /**
     * Доступен ли тип оплаты как предоплата
     */
    public abstract boolean isAvailableAsPrepay();

    public boolean isCancelable() {
        // False in the base class; subclasses may override it.
        return false;
    }

    public boolean isHideInFront() {
        return hideInFront;
    }

    public void setHideInFront(boolean hideInFront) {
        updating();
        this.hideInFront = hideInFront;
        update();
    }

    @Override
    @Nullable
    public Set<DepartmentEntity> getDepartments() {
        return departments;
    }

    @Override
    public void setDepartments(Set<DepartmentEntity> departments) {
        updating();
        // Assignment goes through the protected doSetDepartments, so subclasses can extend it
        // while the updating/update bracket stays here.
        doSetDepartments(departments);
        update();
    }

    protected void doSetDepartments(Set<DepartmentEntity> departments) {
        // Stores the reference as given; null means the type applies to every department, as
        // canReplicateTo shows.
        this.departments = departments;
    }

    /**
     * Возвращает процессор документов для данного типа оплаты.
     */
    @Nullable
    @SuppressWarnings("WeakerAccess")
    public DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>>
    getDocumentProcessor() {
        // Base types use the shared default processor from ItemSaleEvent. getConception reads this
        // processor's conception, so overriding this method also changes the type's conception.
        return ItemSaleEvent.DEFAULT_DOCUMENT_PROCESSOR;
    }

    public DiscountCardType getDiscount() {
        return discount;
    }

    public void setDiscount(DiscountCardType discount) {
        updating();
        this.discount = discount;
        update();
    }

    @Nullable
    public CashFlowCategory getCashFlowCategory() {
        return cashFlowCategory;
    }

    public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        updating();
        this.cashFlowCategory = cashFlowCategory;
        update();
    }

    @Override
    public Conception getConception() {
        DocumentProcessor<?, ?, ?, ? extends PartiallyProcessableDocument<?, ?>> processor = getDocumentProcessor();
        // A null processor yields a null conception.
        return (processor != null) ? processor.getConception() : null;
    }

    /**
     * Every call throws UnsupportedOperationException, so callers must not try to assign a
     * conception to a payment type.
     */
    @Override
    public void setConception(@Nullable Conception conception) {
        /* Концепция определяется процессором документов */
        throw new UnsupportedOperationException();
    }

    public boolean isCanBeCreatedExternallyFromBiz() {
        return canBeCreatedExternallyFromBiz;
    }

    public void setCanBeCreatedExternallyFromBiz(boolean canBeCreatedExternallyFromBiz) {
        updating();
        this.canBeCreatedExternallyFromBiz = canBeCreatedExternallyFromBiz;
        update();
    }

    public PaymentProcessingType getPaymentProcessingType() {
        // Returns INTERNAL when nothing is stored, so callers never receive null.
        return paymentProcessingType == null ? PaymentProcessingType.INTERNAL : paymentProcessingType;
    }

    public void setPaymentProcessingType(PaymentProcessingType paymentProcessingType) {
        updating();
        this.paymentProcessingType = paymentProcessingType;
        update();
    }

    public boolean isApplicablePaymentType() {
        return isApplicablePaymentType;
    }

    public void setIsApplicablePaymentType(boolean isApplicablePaymentType) {
        updating();
        this.isApplicablePaymentType = isApplicablePaymentType;
        update();
    }

    @Nullable
    public String getCode() {
        return code;
    }

    public void setCode(@Nullable String code) {
        this.updating();
        this.code = code;
        this.update();
    }

    public boolean canReplicateTo(DepartmentEntity targetDepartment) {
        // Goes through getDepartments() rather than the field, so a subclass override of the
        // getter decides visibility.
        Set<DepartmentEntity> paymentTypeDepartments = getDepartments();
        if (paymentTypeDepartments == null) {
            // тип оплаты виден во всех подразделениях
            return true;
        }

        // An empty set therefore replicates nowhere, while null replicates everywhere; membership
        // relies on how DepartmentEntity defines equality.
        return paymentTypeDepartments.contains(targetDepartment);
    }

    public boolean isSetExactPrice() {
        return setExactPrice;
    }

    public void setSetExactPrice(boolean setExactPrice) {
        updating();
        this.setExactPrice = setExactPrice;
        update();
    }

    /**
     * Optional filter, null by default, returned as stored.
     */
    public Collection<ProductCategory> getCompatibleCategories() {
        return compatibleCategories;
    }

    public void setCompatibleCategories(Collection<ProductCategory> compatibleCategories) {
        updating();
        this.compatibleCategories = compatibleCategories;
        update();
    }
}
