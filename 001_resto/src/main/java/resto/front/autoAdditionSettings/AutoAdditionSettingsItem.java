/*
 * One auto-addition rule, stored as a data field of a larger entity: a product, an addition type,
 * a quantity and the set of initiator products. It also has a deleted flag. Fields are plain
 * values read and written through accessors. The only computed member is a comma-separated list of
 * initiator product names.
 */
package resto.front.autoAdditionSettings;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

import resto.back.store.Product;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;

@DataClassEntityField
public class AutoAdditionSettingsItem {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Product product;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private AutoAdditionType autoAdditionType;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal quantity;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final Set<Product> initiatorProducts;

    /**
     * Only the public constructor sets this to false; the no-argument constructor leaves it at the
     * Java default, which is also false.
     */
    @NotNull
    private boolean deleted;

    @ConstructorWithoutArgs(publicInSharp = true)
    protected AutoAdditionSettingsItem() {
        this.initiatorProducts = Sets.newHashSet();
        this.product = null;
        this.autoAdditionType = null;
        this.quantity = null;
    }

    public AutoAdditionSettingsItem(@org.jetbrains.annotations.NotNull final Product product,
                                    @org.jetbrains.annotations.NotNull final AutoAdditionType autoAdditionType,
                                    @org.jetbrains.annotations.NotNull final BigDecimal quantity,
                                    @org.jetbrains.annotations.NotNull final Set<Product> initiatorProducts) {
        // Copies the argument into a fresh HashSet, so later changes to the caller's set do not
        // reach this item, and products that are equal collapse into one entry.
        this.initiatorProducts = Sets.newHashSet();
        this.product = product;
        this.autoAdditionType = autoAdditionType;
        this.quantity = quantity;
        this.initiatorProducts.addAll(initiatorProducts);
        this.deleted = false;
    }

    @org.jetbrains.annotations.NotNull
    public Product getProduct() {
        return product;
    }

    public void setProduct(@org.jetbrains.annotations.NotNull final Product product) {
        this.product = product;
    }

    @org.jetbrains.annotations.NotNull
    public AutoAdditionType getAutoAdditionType() {
        return autoAdditionType;
    }

    public void setAutoAdditionType(@org.jetbrains.annotations.NotNull final AutoAdditionType autoAdditionType) {
        this.autoAdditionType = autoAdditionType;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(@org.jetbrains.annotations.NotNull final BigDecimal quantity) {
        this.quantity = quantity;
    }

    @org.jetbrains.annotations.NotNull
    public Set<Product> getInitiatorProducts() {
        return initiatorProducts;
    }

    /**
     * Joins product names with ", ". For names A and B the builder holds "A, B, " and stripEnd
     * removes trailing commas and spaces, giving "A, B". An empty set gives "". The order follows
     * HashSet iteration and is not fixed.
     */
    public String getInitiatorProductsString() {
        StringBuilder sb = new StringBuilder();
        for (Product p : initiatorProducts) {
            sb.append(String.format("%s, ", p.getName()));
        }
        return StringUtils.stripEnd(sb.toString(), ", ");
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

}
