package resto.back.store;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.DefaultString;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.ChoiceBinding;
import resto.front.User;

/** A node of the product tree: a product or a group of products. */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public abstract class ProductTreeEntity extends LocalizableNamePersistedEntity {
    /** The nomenclature code (article), unique among entities of one kind. */
    @Updatable
    @DefaultNull
    @Nullable
    private String num;

    /** The fast code typed on the front; empty when none. */
    @Updatable
    @DefaultString("")
    @NotNull
    private String code = "";

    @Updatable
    @DefaultNull
    @Nullable
    private ProductGroup parent;

    /** The place among the siblings, from 1; null when never ordered. */
    @Updatable
    @DefaultNull
    @Nullable
    private Integer position;

    @Updatable
    @DefaultNull
    @Nullable
    private TaxCategory taxCategory;

    /** The modifier schema: the modifiers and modifier groups offered with the entity. */
    @Updatable
    @NotNull
    private List<ChoiceBinding> modifiers = new ArrayList<>();

    @DefaultNull
    @Nullable
    private User userCreated;

    @DefaultNull
    @Nullable
    private User userModified;

    protected ProductTreeEntity() {
    }

    /** True for a product, false for a group. */
    public abstract boolean isProduct();

    @Nullable
    public String getNum() {
        return num;
    }

    public void setNum(@Nullable String num) {
        updating();
        this.num = num;
        update();
    }

    @NotNull
    public String getCode() {
        return code;
    }

    public void setCode(@NotNull String code) {
        updating();
        this.code = code;
        update();
    }

    @Nullable
    public ProductGroup getParent() {
        return parent;
    }

    public void setParent(@Nullable ProductGroup parent) {
        updating();
        this.parent = parent;
        update();
    }

    @Nullable
    public Integer getPosition() {
        return position;
    }

    public void setPosition(@Nullable Integer position) {
        updating();
        this.position = position;
        update();
    }

    @Nullable
    public TaxCategory getTaxCategory() {
        return taxCategory;
    }

    public void setTaxCategory(@Nullable TaxCategory taxCategory) {
        updating();
        this.taxCategory = taxCategory;
        update();
    }

    @NotNull
    public List<ChoiceBinding> getModifiers() {
        return modifiers;
    }

    public void setUserCreated(@Nullable User userCreated) {
        updating();
        this.userCreated = userCreated;
        update();
    }

    public void setUserModified(@Nullable User userModified) {
        updating();
        this.userModified = userModified;
        update();
    }

    @Override
    protected String toStringOverride() {
        return String.format("%s %s(%s)", super.toStringOverride(), getName(), num);
    }
}
