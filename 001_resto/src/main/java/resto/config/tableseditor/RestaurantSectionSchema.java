/*
 * Persisted, root-cached layout of one restaurant section: the objects placed on it, a set of
 * colours, a rendered image, a width and height, and who last changed it and when. getImageIds
 * collects every saved-image id the layout refers to, from the rendered image and from each image
 * object among the placed objects. The remaining methods are plain getters and setters over these
 * fields.
 */
package resto.config.tableseditor;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.back.images.SavedImageInfo;
import resto.back.images.SavedImageUtil;
import resto.back.images.WithSavedImage;
import resto.config.RestaurantSection;
import resto.db.Guid;
import resto.db.LocalizableNamePersistedEntity;
import resto.db.OldName;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * Схема расстановки столов в зале.
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
@OldName("RestorauntSectionSchema")
public class RestaurantSectionSchema extends LocalizableNamePersistedEntity implements WithSavedImage {

    // Секция
    @Updatable
    private RestaurantSection section;

    // Расположенные на ней объекты
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<RestaurantSectionObject> objects = new HashSet<>();

    // Дефолтные цвета
    @Updatable
    private int colorBack = 0xDFDFD9;

    @Updatable
    private int colorUnoccupiedTable = 0xC6C6C6;

    @Updatable
    private int colorOccupiedTable = 0x00ff;

    @Updatable
    private int colorTableNumber = 0x000000;

    @Updatable
    private int colorPrechekedTable = 0xff0000;

    // Отрендеренный образ
    @Updatable
    private SavedImageInfo renderedImage;

    /**
     * Width and height keep these defaults under every constructor, since none of them takes a
     * size.
     */
    @Updatable
    private int width = 810;

    @Updatable
    private int height = 550;

    /**
     * Read through getLastModifier and written through setModifier, which accepts null.
     */
    @Updatable
    private User modifier;

    @Updatable
    private Date modificationDate;

    /**
     * Sets the objects, colours and rendered image but not the section, so getSection returns null
     * until setSection is called. The set is stored as passed, so later changes made by the caller
     * show up in the schema.
     */
    public RestaurantSectionSchema(@org.jetbrains.annotations.NotNull Set<RestaurantSectionObject> objects, int colorBack, int colorUnoccupiedTable,
                                   int colorOccupiedTable, int colorTableNumber, int colorPrechekedTable, SavedImageInfo renderedImageId) {
        super();
        this.objects = objects;
        this.colorBack = colorBack;
        this.colorUnoccupiedTable = colorUnoccupiedTable;
        this.colorOccupiedTable = colorOccupiedTable;
        this.colorTableNumber = colorTableNumber;
        this.colorPrechekedTable = colorPrechekedTable;
        this.renderedImage = renderedImageId;
    }

    /**
     * Leaves the object set empty and the colours, size and image at their field defaults, with no
     * section.
     */
    public RestaurantSectionSchema(Guid id, String name) {
        super(id, name);
    }

    /**
     * Same as the two-argument form, but also links the section.
     */
    public RestaurantSectionSchema(Guid id, String name, RestaurantSection section) {
        super(id, name);
        this.section = section;
    }

    /**
     * Keeps every field at its default, including an empty object set.
     */
    public RestaurantSectionSchema() {
    }

    @Override
    public Set<Guid> getImageIds() {
        // Starts from the rendered image's id set, then adds the id of each
        // RestaurantSectionImage's image, skipping objects of other types and images whose id is
        // null. Because the result is a Set, two image objects that point at the same image add
        // only one id, so a rendered image plus two objects sharing an image gives two ids.
        Set<Guid> result = SavedImageUtil.makeImageIdSet(renderedImage);
        for (RestaurantSectionObject object : objects) {
            if (object instanceof RestaurantSectionImage) {
                Guid imageId = SavedImageUtil.extractImageId(((RestaurantSectionImage) object).getImage());
                if (imageId != null) {
                    result.add(imageId);
                }
            }
        }
        return result;
    }

    public @org.jetbrains.annotations.NotNull Set<RestaurantSectionObject> getObjects() {
        return objects;
    }

    /**
     * Stores the given set itself rather than a copy, so the caller and the schema share it.
     */
    public void setObjects(@org.jetbrains.annotations.NotNull Set<RestaurantSectionObject> objects) {
        this.objects = objects;
    }

    public int getColorBack() {
        return colorBack;
    }

    public void setColorBack(int colorBack) {
        this.colorBack = colorBack;
    }

    public int getColorUnoccupiedTable() {
        return colorUnoccupiedTable;
    }

    public void setColorUnoccupiedTable(int colorUnoccupiedTable) {
        this.colorUnoccupiedTable = colorUnoccupiedTable;
    }

    public int getColorOccupiedTable() {
        return colorOccupiedTable;
    }

    public void setColorOccupiedTable(int colorOccupiedTable) {
        this.colorOccupiedTable = colorOccupiedTable;
    }

    public int getColorTableNumber() {
        return colorTableNumber;
    }

    public void setColorTableNumber(int colorTableNumber) {
        this.colorTableNumber = colorTableNumber;
    }

    public int getColorPrechekedTable() {
        return colorPrechekedTable;
    }

    public void setColorPrechekedTable(int colorPrechekedTable) {
        this.colorPrechekedTable = colorPrechekedTable;
    }

    public SavedImageInfo getRenderedImage() {
        return renderedImage;
    }

    public void setRenderedImage(SavedImageInfo renderedImage) {
        this.renderedImage = renderedImage;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * The getter and setter names differ, but both use the modifier field.
     */
    public User getLastModifier() {
        return modifier;
    }

    public void setModifier(@Nullable User modifier) {
        this.modifier = modifier;
    }

    public Date getModificationDate() {
        return modificationDate;
    }

    /**
     * The argument goes through DateUtils.copyDate before it is stored, while getModificationDate
     * returns the stored field as is.
     */
    public void setModificationDate(Date modificationDate) {
        this.modificationDate = DateUtils.copyDate(modificationDate);
    }

    public RestaurantSection getSection() {
        return section;
    }

    public void setSection(RestaurantSection section) {
        this.section = section;
    }

}
