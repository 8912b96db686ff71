/*
 * Embeddable value that holds a single image Guid, stored through a custom Hibernate Guid type,
 * and compares by that id alone.
 */
package resto.back.images;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;

/**
 * Используется для хранения в сущности информации о сохранненом изображении
 */
@Embeddable
@Access(AccessType.FIELD)
@DataClassEntityField
public class SavedImageInfo {
    @Type(type="resto.db.hibernate.type.GuidType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Guid imageId;

    /**
     * The no-arg constructor leaves imageId null even though the field is marked NotNull; with
     * field access the persistence layer then writes the field directly. Code that builds an
     * instance itself should use the Guid constructor.
     */
    @ConstructorWithoutArgs
    protected SavedImageInfo() {
        imageId = null;
    }

    public SavedImageInfo(@org.jetbrains.annotations.NotNull Guid imageId) {
        this.imageId = imageId;
    }

    @org.jetbrains.annotations.NotNull
    public Guid getImageId() {
        return imageId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SavedImageInfo that = (SavedImageInfo) o;
        // Two infos are equal exactly when their image ids are equal, which matches hashCode,
        // hashing the same single field; the call expects this instance's id to be already set.
        return imageId.equals(that.imageId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(imageId);
    }

    @Override
    public String toString() {
        return "SavedImageInfo{" +
                "imageId=" + imageId +
                '}';
    }
}
