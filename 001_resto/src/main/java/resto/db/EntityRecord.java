/*
 * Maps one stored entity to a row of the Hibernate table "entity": its id, a type name, a revision
 * and the XML text. Hibernate reads and writes the fields directly (field access) and builds rows
 * through the protected no-argument constructor, while code that stores an entity uses the public
 * constructor.
 */
package resto.db;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.db.hibernate.Property;

/**
 * A row of the table {@code entity}: one {@link PersistedEntity} as XML, with its simple class
 * name and revision beside it for queries.
 */
@Entity
@Table(name = "entity")
@Access(AccessType.FIELD)
public class EntityRecord {
    /**
     * Names of the mapped fields "id" and "type", so queries can refer to them.
     */
    public static final Property<Guid> ID = new Property<>("id");
    public static final Property<String> TYPE = new Property<>("type");

    @Id
    @Type(type = "resto.db.hibernate.type.GuidType")
    private Guid id;

    @Column(nullable = false)
    private String type;

    /**
     * A primitive int, so a row has revision 0 rather than null when none is set.
     */
    private int revision;

    @Type(type = "text")
    @Column(nullable = false)
    private String xml;

    protected EntityRecord() {
        // for Hibernate
    }

    public EntityRecord(@NotNull Guid id, @NotNull String type, int revision, @NotNull String xml) {
        this.id = id;
        this.type = type;
        this.revision = revision;
        this.xml = xml;
    }

    @NotNull
    public String getType() {
        return type;
    }

    @NotNull
    public String getXml() {
        return xml;
    }

    @Override
    public String toString() {
        // The XML text is omitted, so the string shows only type, id and revision.
        return String.format("EntityRecord{%s %s, revision %d}", type, id, revision);
    }
}
