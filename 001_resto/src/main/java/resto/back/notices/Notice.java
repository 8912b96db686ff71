/*
 * A persisted, cached notice that carries a message, a type, an importance, three timestamps, and
 * read and deleted flags, along with who last modified it and when. The full constructor sets the
 * receive time to the moment of construction and marks the notice unread. The no-argument
 * constructor leaves the required fields null. Only setDeleted and setUnread wrap their change in
 * updating() and update(); the other setters assign the field directly. The date setters pass the
 * value through DateUtils.copyDateNotNull, whereas the constructor stores the arguments it is
 * given.
 */
package resto.back.notices;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.caller.OperationInfo;
import resto.db.CachedEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.front.User;
import resto.utils.DateUtils;

/**
 * The table is clustered on dateReceived, which the full constructor fills with the current time.
 */
@Entity
@RootCachedEntity(loader = CachingHibernateEntityLoader.class)
@Access(AccessType.FIELD)
@TableIndexes(@TableIndex(columnNames = "dateReceived", clustered = true))
public class Notice extends CachedEntity {

    /**
     * The column holds at most 4000 characters. The "" initializer is overwritten with null by the
     * no-argument constructor.
     */
    @Column(length = 4000)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private String message = "";

    @DefaultBool(false)
    private boolean deleted;

    /**
     * Defaults to true at column level, and the full constructor also sets it to true.
     */
    @DefaultBool(true)
    private boolean unread;

    private int importance;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date date;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private Date dateCreated;

    /**
     * This field is protected, so subclasses can assign it directly and bypass setDateReceived.
     */
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Date dateReceived;

    @Type(type = "resto.back.notices.NoticeTypeMapping")
    @Column(length = 20)
    @NotNull
    @org.jetbrains.annotations.NotNull
    private NoticeType type;

    @Embedded
    @DefaultNull
    @Nullable
    private OperationInfo modifiedInfo;

    @ConstructorWithoutArgs
    public Notice() {
        // Sets every required field to null, including message despite its initializer. Until they
        // are set, the getters annotated NotNull can return null.
        message = null;
        date = null;
        dateCreated = null;
        dateReceived = null;
        type = null;
    }

    public Notice(@org.jetbrains.annotations.NotNull Guid id, @org.jetbrains.annotations.NotNull String message,
                  @org.jetbrains.annotations.NotNull NoticeType type,
                  @org.jetbrains.annotations.NotNull Date date, @org.jetbrains.annotations.NotNull Date dateCreated,
                  int importance, @Nullable User user) {
        super(id);
        // One receive time is used both as dateReceived and as the modification time in
        // modifiedInfo, together with the user, which may be null.
        dateReceived = new Date();
        unread = true;
        modifiedInfo = new OperationInfo(dateReceived, user);
        this.message = message;
        this.type = type;
        this.date = date;
        this.dateCreated = dateCreated;
        this.importance = importance;
    }

    public int getItemsCount() {
        // Always returns 0 here.
        return 0;
    }
 
    @org.jetbrains.annotations.NotNull
    public String getMessage() {
        return message;
    }

    public void setMessage(@org.jetbrains.annotations.NotNull String message) {
        this.message = message;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        // The change sits between updating() and update(), in that order. Setters without this
        // pair, such as setMessage or setImportance, make neither call.
        updating();
        this.deleted = deleted;
        update();
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        updating();
        this.unread = unread;
        update();
    }

    @org.jetbrains.annotations.NotNull
    public Date getDate() {
        return date;
    }

    public void setDate(@org.jetbrains.annotations.NotNull Date date) {
        // Stores the result of DateUtils.copyDateNotNull instead of the argument itself, unlike
        // the constructor, which keeps the Date it receives.
        this.date = DateUtils.copyDateNotNull(date);
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(@org.jetbrains.annotations.NotNull Date dateCreated) {
        this.dateCreated = DateUtils.copyDateNotNull(dateCreated);
    }

    @org.jetbrains.annotations.NotNull
    public Date getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived(@org.jetbrains.annotations.NotNull Date dateReceived) {
        this.dateReceived = DateUtils.copyDateNotNull(dateReceived);
    }

    @org.jetbrains.annotations.NotNull
    public NoticeType getType() {
        return type;
    }

    public void setType(@org.jetbrains.annotations.NotNull NoticeType type) {
        this.type = type;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }
}
