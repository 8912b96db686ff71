/*
 * Holds one persisted time-table item that gives a rate for a currency from an applying date, and
 * the currency is the item's key. Both setters place the field change between the inherited
 * updating() and update() calls. validate reports an error through ValidationInfo when the rate is
 * not positive.
 */
package resto.front.currency;

import com.google.common.base.MoreObjects;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.back.timetable.TimeTable;
import resto.db.ConstructorWithoutArgs;
import resto.db.DependsOn;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.hibernate.Property;
import resto.validate.Validatable;
import resto.validate.ValidationInfo;

@Entity
@Access(AccessType.FIELD)
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
@DependsOn(CurrencyEntity.class)
public class CurrencyRate extends AbstractKeyedTimeTableItem<CurrencyEntity> implements Validatable {
    /**
     * The string matches the name of the currency field below.
     */
    public static final Property<CurrencyEntity> CURRENCY = new Property<>("currency");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CurrencyEntity currency;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal rate;

    @SuppressWarnings("UnusedDeclaration")
    @ConstructorWithoutArgs(publicInSharp = true)
    protected CurrencyRate() {
    }

    public CurrencyRate(@org.jetbrains.annotations.NotNull Guid id, Date applyingDate,
                        @org.jetbrains.annotations.NotNull CurrencyEntity currency,
                        @org.jetbrains.annotations.NotNull BigDecimal rate) {
        super(id, applyingDate);
        this.currency = currency;
        this.rate = rate;
    }

    /**
     * Always reports zero, whatever the currency and rate hold.
     */
    public int getItemsCount() {
        return 0;
    }

    @org.jetbrains.annotations.NotNull
    public CurrencyEntity getCurrency() {
        return currency;
    }

    public void setCurrency(@org.jetbrains.annotations.NotNull CurrencyEntity currency) {
        // Keep the assignment between updating() and update(), as setRate does; moving it outside
        // that pair would skip whatever the base class does around a change.
        updating();
        this.currency = currency;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(@org.jetbrains.annotations.NotNull BigDecimal rate) {
        updating();
        this.rate = rate;
        update();
    }

    @Override
    public CurrencyEntity getKey() {
        return currency;
    }

    @Override
    public void validate(@org.jetbrains.annotations.NotNull ValidationInfo info) {
        // compareTo ignores scale, so 0, 0.00 and -1.5 all fail the check, while 0.0001 passes.
        if (rate.compareTo(BigDecimal.ZERO) <= 0) {
            info.error(String.format("Incorrect rate %s of currency '%s'. Currency rates must be positive.", rate, currency));
        }
    }

    @Override
    protected String toStringOverride() {
        // The base class text comes first, then the currency and rate listed by MoreObjects.
        return super.toStringOverride().concat(MoreObjects.toStringHelper(this)
                .add("currency", currency)
                .add("rate", rate).toString());
    }
}
