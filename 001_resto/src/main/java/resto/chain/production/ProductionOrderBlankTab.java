/*
 * Describes one tab of an order blank: a name, an order number, the store it is submitted to and
 * its list of product lines. The store is given either by a Store reference or, when that is null,
 * by franchiseStoreId, and getStoreUuid resolves the two in that order. Tabs are kept in
 * ProductionOrderBlank's tab list and serialized with it as XML.
 */
package resto.chain.production;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.store.Store;
import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Guid;

/**
 * Вкладки шаблонов заказа со списоком блюд
 */
@DataClassEntityField
public class ProductionOrderBlankTab {

    // Имя вкладки
    private String name;
    // На какой склад подается вкладка, может быть null
    @Nullable
    private Store store;
    // Идентификатор склада на котором используется данная вкладка шаблона,
    // учитывается только в случае если поле выше == null
    @DefaultNull
    @Nullable
    private Guid franchiseStoreId;
    // Порядковый номер вкладки
    private int num;
    // Блюда для заказа на вкладке
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<ProductionOrderBlankItem> blankItems = new ArrayList<>();

    public ProductionOrderBlankTab() {
    }

    /**
     * Sets name, number and franchise store id only; store stays null, so getStoreUuid answers
     * from franchiseStoreId.
     */
    public ProductionOrderBlankTab(String name, int num, Guid franchiseStoreId) {
        this.name = name;
        this.num = num;
        this.franchiseStoreId = franchiseStoreId;
    }

    /**
     * Returns the live list, so changes made through it stay in the tab.
     */
    @org.jetbrains.annotations.NotNull
    public List<ProductionOrderBlankItem> getBlankItems() {
        return blankItems;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Nullable
    public Store getStore() {
        return store;
    }

    public void setStore(@Nullable Store store) {
        this.store = store;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    /**
     * Stores the caller's list reference as given; later changes to that list show through this
     * tab.
     */
    public void setBlankItems(@org.jetbrains.annotations.NotNull List<ProductionOrderBlankItem> blankItems) {
        this.blankItems = blankItems;
    }

    @Nullable
    public Guid getFranchiseStoreId() {
        return franchiseStoreId;
    }

    public void setFranchiseStoreId(@Nullable Guid franchiseStoreId) {
        this.franchiseStoreId = franchiseStoreId;
    }

    /**
     * Store wins when both are set; with store null and franchiseStoreId set, that id is returned;
     * with both null it throws a RuntimeException carrying this tab's toString.
     */
    @org.jetbrains.annotations.NotNull
    public UUID getStoreUuid() {
        if (store != null)
            return store.getId().toUUID();
        else if (franchiseStoreId != null)
            return franchiseStoreId.toUUID();
        else
            throw new RuntimeException(String.format("One of fields 'store' and 'franchiseStoreId' must not be null for %s", this));
    }

    /**
     * Prints name, store, franchiseStoreId and num but not the item lines, so the getStoreUuid
     * error message omits the items.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("store", store)
                .add("franchiseStoreId", franchiseStoreId)
                .add("num", num)
                .toString();
    }
}
