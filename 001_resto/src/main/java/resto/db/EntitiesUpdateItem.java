package resto.db;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.db.deleted.DeletedEntityInfo;
import resto.db.metadata.ClassResolver;
import resto.utils.WithLocalRevision;

/**
 * One entity in an update for clients or peers: its class name, id, revision and its document (see
 * {@link XMLConverter}), or only the class and id when it was deleted from the database.
 */
public class EntitiesUpdateItem implements WithLocalRevision {
    private Guid id;
    private String type;
    /** The entity's document; null for a deleted entity. Sent as the element {@code <r>} itself. */
    @DefaultNull
    @RawXml
    private String r;
    private int revision;
    private int revisionPart;
    /** Deleted: removed from the database, or (with a document) marked deleted. */
    private boolean deleted;
    /** Whether {@link #r} was brought to this server's model (not sent). */
    private transient boolean xmlUpgraded;

    @ConstructorWithoutArgs
    private EntitiesUpdateItem() {
    }

    private EntitiesUpdateItem(@NotNull Guid id, @NotNull Class<?> cls, @Nullable String xml, boolean deleted) {
        this.id = id;
        this.type = RestoServiceLocator.get(ClassResolver.class).getName(cls);
        this.r = xml;
        this.deleted = deleted;
    }

    /** The entity's current document; revision and part are the caller's to set. */
    @NotNull
    public static EntitiesUpdateItem newRawItem(@NotNull Guid id, @NotNull CachedEntity entity, boolean deleted) {
        Class<?> cls = TypesUtil.getDataClass(entity);
        return new EntitiesUpdateItem(id, cls, XMLConverter.INSTANCE.getXml(cls, entity), deleted);
    }

    /**
     * The whole entity for a peer server, with its revision: a live item, which the peer saves (one
     * marked deleted too, as its document says). The document holds every stored field, the
     * password hash of a user included.
     */
    @NotNull
    public static EntitiesUpdateItem newLiveItemWithUserPasswordHash(@NotNull CachedEntity entity) {
        EntitiesUpdateItem item = newRawItem(entity.getId(), entity, false);
        item.revision = entity.getRevision();
        item.revisionPart = entity.getRevisionPart();
        return item;
    }

    @NotNull
    public static EntitiesUpdateItem newDeletedItem(@NotNull DeletedEntityInfo info) {
        return new EntitiesUpdateItem(info.getId(), info.getEntityClass(), null, true);
    }

    /** Reads the entity from the document; references resolve through the context. */
    @NotNull
    public <T extends CachedEntity> T readEntity(@NotNull UpdatableConversionContext context, @NotNull Class<T> cls,
                                                 @NotNull EntitiesCutoffStrategy strategy) {
        return XMLConverter.INSTANCE.fromXmlString(cls, r, context, strategy);
    }

    /** The entity class named by {@link #getType()}, or null when this build has no such cached entity class. */
    @Nullable
    public Class<? extends CachedEntity> tryGetEntityClass() {
        try {
            Class<?> cls = RestoServiceLocator.get(ClassResolver.class).forName(type);
            return CachedEntity.class.isAssignableFrom(cls) ? cls.asSubclass(CachedEntity.class) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public Guid getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    @Nullable
    public String getXml() {
        return r;
    }

    public void setXml(@Nullable String xml) {
        this.r = xml;
    }

    public boolean isXmlUpgraded() {
        return xmlUpgraded;
    }

    public void setXmlUpgraded(boolean xmlUpgraded) {
        this.xmlUpgraded = xmlUpgraded;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    @Override
    public int getRevisionPart() {
        return revisionPart;
    }

    public void setRevisionPart(int revisionPart) {
        this.revisionPart = revisionPart;
    }

    @Override
    public String toString() {
        return String.format("%s(%s, revision %d.%d%s)", type, id, revision, revisionPart, deleted ? ", deleted" : "");
    }
}
