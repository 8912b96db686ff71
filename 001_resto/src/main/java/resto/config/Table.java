/*
 * Holds a persisted, root-cached table record with a localizable name, a table number, a list of
 * place numbers, a separate place count, two boolean kinds and an optional default product. Of the
 * setters, only setNum wraps its assignment in updating() and update(); the others assign the
 * field directly.
 */
package resto.config;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.ObsoleteFields;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.localization.LocalizedMessages;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@ObsoleteFields({"tableView", "index"})
public class Table extends LocalizableNamePersistedEntity {

    @Updatable
    private int num;

    // Starts as an empty list so getPlaces keeps its not-null contract for a new object; setPlaces
    // stores the caller's list itself rather than a copy.
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<Integer> places = new ArrayList<Integer>();

    // Kept apart from places, so it need not match places.size(); hasPlaces looks only at the
    // list.
    @Updatable
    private int placesNum;

    @Updatable
    @DefaultBool(false)
    private boolean isTimePayTable = false;

    @Updatable
    @DefaultBool(false)
    private boolean isPetrolTable = false;

    @Updatable
    @DefaultNull
    private Product defaultProduct = null;


    @SuppressWarnings("ParameterHidesMemberVariable")
    @ConstructorWithoutArgs(publicInSharp=true)
    protected Table() {
    }

    // Unlike the LocalizedMessages constructor below, this one calls save() right after num is
    // set.
    public Table(Guid id, String name, int num) {
        super(id, name);
        this.num = num;
        this.save();
    }

    public Table(Guid id, LocalizedMessages nameResourceId, int num) {
        super(id, nameResourceId);
        this.num = num;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.updating();
        this.num = num;
        this.update();
    }

    @org.jetbrains.annotations.NotNull
    public List<Integer> getPlaces() {
        return places;
    }

    public void setPlaces(@org.jetbrains.annotations.NotNull List<Integer> places) {
        this.places = places;
    }

    public int getPlacesNum() {
        return placesNum;
    }

    public void setPlacesNum(int placesNum) {
        this.placesNum = placesNum;
    }

    public boolean hasPlaces() {
        // The null check guards against a null list; an empty list also yields false.
        return this.places != null && !this.places.isEmpty();
    }

    public boolean isTimePayTable() {
        return isTimePayTable;
    }

    public void setTimePayTable(boolean timePayTable) {
        isTimePayTable = timePayTable;
    }

    public boolean isPetrolTable() {
        return isPetrolTable;
    }

    public void setPetrolTable(boolean petrolTable) {
        isPetrolTable = petrolTable;
    }

    @Nullable
    public Product getDefaultProduct() {
        return defaultProduct;
    }

    public void setDefaultProduct(@Nullable Product defaultProduct) {
        this.defaultProduct = defaultProduct;
    }

    @Override
    protected String toStringOverride() {
        return "Table{" +
            "num=" + num +
            ", name='" + getName() + '\'' +
            ", places=" + places +
            ", placesNum=" + placesNum +
            '}';
    }
}
