/*
 * Stores an image's bytes in the database together with a SHA-256 checksum of them, plus a date
 * marking since when the image has been found unused. The constructor and setData recompute the
 * checksum from the bytes, keeping the two in step. The table is indexed by that date and by id
 * together with checksum.
 */
package resto.config.tableseditor;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.db.CachedEntity;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.Property;
import resto.utils.HashUtils;

/**
 * Картинка в БД
 */
@DataClass(convert = false)
@Entity
@Access(AccessType.FIELD)
@TableIndexes({
    @TableIndex(columnNames = {"usageNotFoundDate"}),
    @TableIndex(columnNames = {"id", "checkSum"})
})
public class SavedImage extends CachedEntity {

    @NotNull
    @Type(type = "resto.db.hibernate.type.BinaryType")
    @org.jetbrains.annotations.NotNull
    private byte[] data;

    @org.jetbrains.annotations.NotNull
    private String checkSum;

    //Дата и время начала периода, начало неиспользования картинки, null - картинка является используемой, !null - картинка
    //неиспоьзуемая
    @DefaultNull
    @Nullable
    private Date usageNotFoundDate;

    // Property handle for the checkSum field.
    public static final Property<String> CHECK_SUM = new Property<String>("checkSum");

    /**
     * Для hibernate
     */
    protected SavedImage() {
        this.data = null;
        this.checkSum = null;
    }

    public SavedImage(Guid id, @org.jetbrains.annotations.NotNull byte[] data) {
        super(id);
        this.data = data;
        this.checkSum = HashUtils.sha256Hash(data);
    }

    // Always returns 0, whatever the data holds.
    public int getItemsCount() {
        return 0;
    }
    
    public @org.jetbrains.annotations.NotNull byte[] getData() {
        return data;
    }

    // Recomputes the checksum here so it cannot go stale after the bytes change.
    public void setData(@org.jetbrains.annotations.NotNull byte[] data) {
        this.data = data;
        this.checkSum = HashUtils.sha256Hash(data);
    }

    @org.jetbrains.annotations.NotNull
    public String getCheckSum() {
        return checkSum;
    }

    // Stores the string as given, with no check against data, and a value set here is replaced on
    // the next setData call.
    public void setCheckSum(@org.jetbrains.annotations.NotNull String checkSum) {
        this.checkSum = checkSum;
    }

    @Nullable
    public Date getUsageNotFoundDate() {
        return usageNotFoundDate;
    }

    public void setUsageNotFoundDate(@Nullable Date usageNotFoundDate) {
        this.usageNotFoundDate = usageNotFoundDate;
    }
}
