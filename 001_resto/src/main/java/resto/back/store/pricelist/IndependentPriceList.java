/*
 * Persisted price list, cached as a root entity, whose key is the same empty
 * IndependentPriceListKey for every instance. All lists of this kind therefore share one key and
 * differ only by their dates and content.
 */
package resto.back.store.pricelist;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import resto.db.CachedEntityWithItems;
import resto.db.ConstructorWithoutArgs;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.db.loaders.CachingHibernateEntityLoader;

@RootCachedEntity(
        loader = CachingHibernateEntityLoader.class
)
@TableIndexes({
        @TableIndex(columnNames = "dateTo", clustered = true)
})
@Entity
@Access(AccessType.FIELD)
public class IndependentPriceList extends AbstractIncomingPriceList implements CachedEntityWithItems{

    // Shared key instance; the service passes it to getAll and getByDate to reach every
    // independent price list.
    public static final IndependentPriceListKey KEY_EMPTY = new IndependentPriceListKey();
    public static final Property<IndependentPriceListKey> KEY = new Property<>("key");

    // Final and always KEY_EMPTY, so getKey returns that shared instance for every list.
    @Embedded
    @NotNull
    @org.jetbrains.annotations.NotNull
    private final IndependentPriceListKey key = KEY_EMPTY;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected IndependentPriceList() {

    }

    public IndependentPriceList(@org.jetbrains.annotations.NotNull Date dateFrom, @org.jetbrains.annotations.NotNull Date dateTo){
        super(dateFrom, dateTo);
    }

    @Override
    @org.jetbrains.annotations.NotNull
    public IndependentPriceListKey getKey(){
        return key;
    }

}
