/*
 * Voucher payment type: a non-cash, combinable, cheque-printing type with a nominal. It can be
 * restricted to selected products and groups and can mark the amount as nominal. Its default
 * payment method is the predefined postpay method, looked up through the EntityManager.
 */
package resto.front.payment;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.back.store.ProductTreeEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.PredefinedGuids;
import resto.db.Updatable;

/**
 * Вид оплаты по ваучерам
 */
@DataClass
public class VoucherPaymentType extends NonCashPaymentType {

    /**
     * Применять ваучер только к выбранным продуктам и группам
     */
    @DefaultBool(false) @Updatable
    private boolean applyToSelectedProductsAndGroupsOnly = false;

    /**
     * Продукты и группы к которым применяется ваучер
     */
    @Updatable @NotNull @org.jetbrains.annotations.NotNull
    private Set<ProductTreeEntity> productsAndGroups = Sets.newHashSet();

    /**
     * Является ли сумма номиналом
     */
    @DefaultBool(false) @Updatable
    private boolean isAmountNominal;

    /**
     * No-argument constructor for loading; productsAndGroups starts as an empty set and both flags
     * start false.
     */
    @SuppressWarnings("unused")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected VoucherPaymentType() {
    }

    public VoucherPaymentType(Guid id, String name, BigDecimal nominal, PaymentMethod paymentMethod) {
        super(id, name, PaymentGroup.NON_CASH, paymentMethod);
        this.nominal = nominal;
        // These setters run after super, so the group and method passed in are already in place.
        // setPrintCheque(true) keeps that method, and because printing is now on, validate()
        // requires the given paymentMethod to be non-null.
        setCombinable(true);
        setPrintCheque(true);
        // Calls save() last, after the nominal and both flags are set, so constructing a voucher
        // type also saves it.
        save();
    }

    public boolean isApplyToSelectedProductsAndGroupsOnly() {
        return applyToSelectedProductsAndGroupsOnly;
    }

    public void setApplyToSelectedProductsAndGroupsOnly(boolean applyToSelectedProductsAndGroupsOnly) {
        this.applyToSelectedProductsAndGroupsOnly = applyToSelectedProductsAndGroupsOnly;
    }

    @org.jetbrains.annotations.NotNull
    public Set<ProductTreeEntity> getProductsAndGroups() {
        // Returns the stored set itself, not a copy.
        return productsAndGroups;
    }

    public void setProductsAndGroups(@org.jetbrains.annotations.NotNull Set<ProductTreeEntity> productsAndGroups) {
        updating();
        this.productsAndGroups = productsAndGroups;
        update();
    }

    public boolean isAmountNominal() {
        return isAmountNominal;
    }

    public void setAmountNominal(boolean amountNominal) {
        isAmountNominal = amountNominal;
    }

    @Override
    public PaymentMethod getDefaultPaymentMethod() {
        // Looks the method up by its predefined id on every call, so the result is whatever the
        // EntityManager returns for that id at the time.
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        return em.get(PaymentMethod.class, PredefinedGuids.PAYMENT_METHOD_POSTPAY.getId());
    }


}
