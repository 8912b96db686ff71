package resto.back.store.pricelist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToMany;

import org.jetbrains.annotations.NotNull;

import resto.back.timetable.AbstractKeyedTimeTableItem;
import resto.db.ConstructorWithoutArgs;

/**
 * A price list of purchase prices (cost prices with the allowed deviation of sale prices from
 * them), in effect from dateFrom to dateTo. The lists kept in this build are the independent ones,
 * so the items are those.
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class AbstractIncomingPriceList<K> extends AbstractKeyedTimeTableItem<K> {
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "priceList")
    @NotNull
    private List<IndependentPriceListItem> items = new ArrayList<>();

    @ConstructorWithoutArgs
    protected AbstractIncomingPriceList() {
    }

    protected AbstractIncomingPriceList(@NotNull Date dateFrom, @NotNull Date dateTo) {
        super(dateFrom);
        setDateTo(dateTo);
    }

    @NotNull
    public List<IndependentPriceListItem> getItems() {
        return items;
    }
}
