package resto.back.store;

import java.math.BigDecimal;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.LocalizableValue;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * A VAT rate class of products. A change of the rate (and name) can be scheduled: the next values
 * apply from the next date on (see TaxCategoryVatPercentUpdateTask).
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class TaxCategory extends LocalizableNamePersistedEntity {
    /** The VAT percent; null where no VAT is charged. */
    @Updatable
    @DefaultNull
    @Nullable
    private BigDecimal vatPercent;

    @Updatable
    @DefaultNull
    @Nullable
    private Date nextDateTimeFrom;

    @Updatable
    @DefaultNull
    @Nullable
    private LocalizableValue nextNameLocalized;

    @Updatable
    @DefaultNull
    @Nullable
    private BigDecimal nextVatPercent;

    @ConstructorWithoutArgs
    protected TaxCategory() {
    }

    /** The VAT percent as stored; null where none is set. */
    @Nullable
    public BigDecimal getVatPercentRaw() {
        return vatPercent;
    }

    public void setVatPercentRaw(@Nullable BigDecimal vatPercent) {
        updating();
        this.vatPercent = vatPercent;
        update();
    }

    @Nullable
    public Date getNextDateTimeFrom() {
        return nextDateTimeFrom;
    }

    public void setNextDateTimeFrom(@Nullable Date nextDateTimeFrom) {
        updating();
        this.nextDateTimeFrom = nextDateTimeFrom;
        update();
    }

    @Nullable
    public LocalizableValue getNextNameLocalized() {
        return nextNameLocalized;
    }

    public void setNextNameLocalized(@Nullable LocalizableValue nextNameLocalized) {
        updating();
        this.nextNameLocalized = nextNameLocalized;
        update();
    }

    @Nullable
    public BigDecimal getNextVatPercent() {
        return nextVatPercent;
    }

    public void setNextVatPercent(@Nullable BigDecimal nextVatPercent) {
        updating();
        this.nextVatPercent = nextVatPercent;
        update();
    }
}
