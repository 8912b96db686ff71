/*
 * Defines a named value that belongs to one custom category list, stored as a localizable-name
 * entity and cached as a root entity through PersistedEntityLoader. The public constructor takes a
 * fresh id from Guid.next and binds the value to its list. FUNCTION_CATEGORY_LIST exposes
 * getCategoryList as a Guava Function.
 */
package resto.back.store;

import com.google.common.base.Function;

import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
public class CustomCategoryValue extends LocalizableNamePersistedEntity {

    /**
     * Mapped with the ReferenceEntityType hibernate type; the no-argument constructor leaves it
     * null until setCategoryList runs.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private CustomCategoryList categoryList;

    @ConstructorWithoutArgs
    protected CustomCategoryValue() {
    }

    public CustomCategoryValue(@org.jetbrains.annotations.NotNull CustomCategoryList categoryList,
                               @org.jetbrains.annotations.NotNull String name) {
        super(Guid.next(), name);
        this.categoryList = categoryList;
    }

    public static final Function<CustomCategoryValue, CustomCategoryList> FUNCTION_CATEGORY_LIST =
            CustomCategoryValue::getCategoryList;

    public @org.jetbrains.annotations.NotNull CustomCategoryList getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(@org.jetbrains.annotations.NotNull CustomCategoryList categoryList) {
        this.categoryList = categoryList;
    }
}
