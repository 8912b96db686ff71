package resto.back.store.pricelist;

import javax.persistence.Embeddable;

/**
 * The key of independent price lists: they form one series (one list in effect at a time), so the
 * key has nothing in it and all keys are equal.
 */
@Embeddable
public class IndependentPriceListKey {
    public IndependentPriceListKey() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IndependentPriceListKey;
    }

    @Override
    public int hashCode() {
        return IndependentPriceListKey.class.hashCode();
    }
}
