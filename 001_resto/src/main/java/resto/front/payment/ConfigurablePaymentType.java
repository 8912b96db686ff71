/*
 * Defines a payment type that takes its payment method, fiscal flag and cheque-printing flag from
 * a wrapped base PaymentType and adds its own DocumentProcessor and document copy count. Assigning
 * departments also pushes them to the processor when the processor is a MultiDepartmentableEntity.
 * validate() then checks that the processor holds no department outside this type's set, and that
 * the type is not combinable. A null department set from the superclass is read as "every
 * not-deleted department". Each setter places its assignment between updating() and update().
 */
package resto.front.payment;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.accounting.TransactionType;
import resto.back.sales.ItemSaleEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.config.Conceptual;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.processing.DocumentProcessor;
import resto.front.processing.PartiallyProcessableDocument;
import resto.utils.log4j.RestoLogger;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@DataClass
public class ConfigurablePaymentType extends PaymentType implements Validatable, Conceptual {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Source for the payment method, default payment method, fiscal flag and print-cheque flag;
     * those getters dereference it without a null check, so it must be set before any of them is
     * called.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private PaymentType basePaymentType;

    /**
     * Held as a raw DocumentProcessor; getDocumentProcessor() returns it under the narrower
     * generic type that validate() and doSetDepartments() work with.
     */
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DocumentProcessor documentProcessor;

    @Updatable
    @DefaultNumber(1)
    private int docCopiesCount = 1;

    @ConstructorWithoutArgs(publicInSharp = true)
    public ConfigurablePaymentType() {
    }

    public ConfigurablePaymentType(Guid id) {
        super(id);
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        return basePaymentType.getDefaultPaymentMethod();
    }

    @Override
    public PaymentMethod getPaymentMethod() {
        return basePaymentType.getPaymentMethod();
    }

    /**
     * Returns null, so this type supplies no TransactionType of its own, unlike the base type it
     * wraps.
     */
    @Override
    public TransactionType getTransactionType() {
        return null;
    }

    @Override
    public boolean isFiscalType() {
        return basePaymentType.isFiscalType();
    }

    /**
     * Never offered for prepayment, whatever the base type allows.
     */
    @Override
    public boolean isAvailableAsPrepay() {
        return false;
    }

    @org.jetbrains.annotations.NotNull
    public PaymentType getBasePaymentType() {
        return basePaymentType;
    }

    public void setBasePaymentType(@org.jetbrains.annotations.NotNull PaymentType basePaymentType) {
        updating();
        this.basePaymentType = basePaymentType;
        update();
    }

    public void setDocumentProcessor(@org.jetbrains.annotations.NotNull DocumentProcessor documentProcessor) {
        updating();
        this.documentProcessor = documentProcessor;
        update();
    }
    
    public int getDocCopiesCount() {
        return docCopiesCount;
    }

    public void setDocCopiesCount(int docCopiesCount) {
        updating();
        this.docCopiesCount = docCopiesCount;
        update();
    }
    
    @Nullable
    @Override
    public DocumentProcessor<?, ItemSaleEvent, ?, ? extends PartiallyProcessableDocument<?, ?>> getDocumentProcessor() {
        return documentProcessor;
    }

    /**
     * Example: if this type has departments {A, B} and the processor has {A, B, C}, the difference
     * is {C}, so an error is added. A processor set that is a subset, or a null processor set,
     * passes. The combinable check runs in every case.
     */
    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        DocumentProcessor paymentTypeDocProc = getDocumentProcessor();
        if (paymentTypeDocProc instanceof MultiDepartmentableEntity) {
            //noinspection unchecked
            Set<DepartmentEntity> departments = getDepartments();
            if (departments != null) {
                //noinspection unchecked
                Set<DepartmentEntity> paymentTypeDocProcDepartments = ((MultiDepartmentableEntity) paymentTypeDocProc).getDepartments();
                if (paymentTypeDocProcDepartments != null) {
                    // Sets.difference returns a live view of the processor's departments that are
                    // not in this type's set, so only non-emptiness is checked and nothing is
                    // copied.
                    Sets.SetView<DepartmentEntity> extra = Sets.difference(paymentTypeDocProcDepartments, departments);
                    if (!extra.isEmpty()) {
                        info.error(String.format("Document processor of payment type %s has extra departments", this));
                    }
                }
            }
        }
        if (isCombinable()) {
            info.error(String.format("%s is combinable. Configurable payment type cannot be combinable.", this));
        }
    }

    /**
     * Hands the same departments argument to the processor after the superclass stores it. This
     * keeps the two sets equal, so the extra-departments check in validate() passes after a normal
     * assignment.
     */
    @Override
    protected void doSetDepartments(Set<DepartmentEntity> departments) {
        super.doSetDepartments(departments);
        DocumentProcessor<?, ?, ?, ? extends PartiallyProcessableDocument<?, ?>> paymentTypeDocProc = getDocumentProcessor();
        if (paymentTypeDocProc instanceof MultiDepartmentableEntity) {
            ((MultiDepartmentableEntity) paymentTypeDocProc).setDepartments(departments);
        }
    }

    /**
     * A null set from the superclass means "all departments". Each such call builds a new HashSet
     * from the EntityManager's not-deleted departments, so changes to the returned set are not
     * stored on this type.
     */
    @Override
    public Set<DepartmentEntity> getDepartments() {
        Set<DepartmentEntity> departments = super.getDepartments();
        if (departments == null) {
            EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
            departments = Sets.newHashSet(entityManager.getAllNotDeletedCopy(DepartmentEntity.class));
        }
        return departments;
    }

    @Override
    public boolean isPrintCheque() {
        return basePaymentType.isPrintCheque();
    }

    /**
     * The argument is ignored. An UnsupportedOperationException is logged with its stack trace
     * rather than thrown, and isPrintCheque() keeps following the base type.
     */
    @Override
    public void setPrintCheque(boolean printCheque) {
        LOG.error.stacktrace(new UnsupportedOperationException("ConfigurablePaymentType.setPrintCheque not supported"));
    }
}
