/*
 * Persisted, root-cached settings record whose one updatable value is the set of payment types it
 * applies to. The getter returns an unmodifiable view of that set, so callers cannot add or remove
 * entries through it, but later changes to the stored set still show through the view.
 */
package resto.back.iikoCard;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.payment.PaymentType;

@RootCachedEntity(loader=PersistedEntityLoader.class)
public class IikoCardSettings extends PersistedEntity {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<PaymentType> applicablePaymentTypes = Sets.newHashSet();

    protected IikoCardSettings() {
        super();
    }

    public IikoCardSettings(Guid id) {
        super(id);
    }

    @org.jetbrains.annotations.NotNull
    public Set<PaymentType> getApplicablePaymentTypes() {
        return Collections.unmodifiableSet(applicablePaymentTypes);
    }

}
