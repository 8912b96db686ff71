package resto.db.upgrade;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/**
 * A row of the table {@code entity} read by {@link XMLEntityDao}: the stored entity's XML (its root
 * {@code <r>}), with the row's id and type (the simple class name).
 */
public class XMLEntity extends XMLValue {
    @NotNull
    private final Guid id;
    @NotNull
    private final String type;

    XMLEntity(@NotNull Guid id, @NotNull String type, @NotNull String xml) {
        super(parse(xml));
        this.id = id;
        this.type = type;
    }

    @NotNull
    @Override
    public Guid getId() {
        return id;
    }

    /** The simple class name of the stored entity. */
    @NotNull
    public String getEntityRecordClassName() {
        return type;
    }
}
