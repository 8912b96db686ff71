/*
 * Stores a persisted pairing of one payment type with one discount type plus an unbound flag,
 * loaded through the root cache. Every setter brackets its assignment between updating() and
 * update() from the base entity, in that order. The department set is not stored here;
 * getDepartments derives it on each call from the two referenced types.
 */
package resto.config;

import com.google.common.collect.Sets;

import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.MultiDepartmentableEntity;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.order.discount.DiscountType;
import resto.front.payment.PaymentType;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class PaymentTypeDiscountConstraint extends PersistedEntity implements MultiDepartmentableEntity {
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private PaymentType paymentType;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DiscountType discountType;

    @Updatable
    private boolean unbound;

    protected PaymentTypeDiscountConstraint() {}

    public PaymentTypeDiscountConstraint(@org.jetbrains.annotations.NotNull PaymentType paymentType,
            @org.jetbrains.annotations.NotNull DiscountType discountType, boolean unbound) {
        // A fresh identifier comes from Guid.next() before the fields are set, so each object
        // built through this constructor gets its own identity.
        super(Guid.next());

        this.paymentType = paymentType;
        this.discountType = discountType;
        this.unbound = unbound;
    }

    @org.jetbrains.annotations.NotNull
    public PaymentType getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(@org.jetbrains.annotations.NotNull PaymentType paymentType) {
        updating();
        this.paymentType = paymentType;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public DiscountType getDiscountType() {
        return discountType;
    }

    public void setDiscountType(@org.jetbrains.annotations.NotNull DiscountType discountType) {
        updating();
        this.discountType = discountType;
        update();
    }

    public boolean isUnbound() {
        return unbound;
    }

    public void setUnbound(boolean unbound) {
        updating();
        this.unbound = unbound;
        update();
    }

    @Override
    public Set<DepartmentEntity> getDepartments() {
        // Either side may report null departments; a null side is skipped and the other side's set
        // is returned as is. Example: payment {A, B} and discount {B, C} give a new set {B};
        // payment {A} and discount null return the payment's own set {A}; both null give null.
        Set<DepartmentEntity> paymentTypeDepartments = paymentType.getDepartments();
        Set<DepartmentEntity> discountTypeDepartments = discountType.getDepartments();
        return paymentTypeDepartments != null && discountTypeDepartments != null
                ? Sets.newHashSet(Sets.intersection(paymentTypeDepartments, discountTypeDepartments))
                : (paymentTypeDepartments != null ? paymentTypeDepartments : discountTypeDepartments);
    }
    @Override
    public void setDepartments(Set<DepartmentEntity> departments){}
}
