package resto.db;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;

/**
 * The id of every entity: an immutable UUID. Its text is the lower-case canonical UUID form, and
 * its order is the unsigned byte order that PostgreSQL and the text form also use.
 */
public final class Guid implements Comparable<Guid>, Serializable {
    public static final Guid EMPTY = new Guid(new UUID(0, 0));

    @NotNull
    private final UUID uuid;

    public Guid(@NotNull UUID uuid) {
        this.uuid = uuid;
    }

    /** A new random id. */
    @NotNull
    public static Guid next() {
        return new Guid(UUID.randomUUID());
    }

    /** The same id for the same name on every installation (name-based UUID of the UTF-8 bytes). */
    @NotNull
    public static Guid named(@NotNull String name) {
        return new Guid(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)));
    }

    /** @throws RestoException if {@code text} is not a UUID */
    @NotNull
    public static Guid parseUUID(@NotNull String text) {
        try {
            UUID uuid = UUID.fromString(text.trim());
            // UUID.fromString accepts short groups such as "1-2-3-4-5"; only the canonical form is an id.
            if (!uuid.toString().equalsIgnoreCase(text.trim())) {
                throw new IllegalArgumentException(text);
            }
            return new Guid(uuid);
        } catch (IllegalArgumentException e) {
            throw RestoException.wrap(e).format("Not a GUID: '%s'", text);
        }
    }

    /** The id of 16 bytes, most significant first; the array is not kept. */
    @NotNull
    public static Guid fromByteArray(@NotNull byte[] bytes) {
        if (bytes.length != 16) {
            throw RestoException.format("A GUID needs 16 bytes, got %d", bytes.length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new Guid(new UUID(buffer.getLong(), buffer.getLong()));
    }

    @Nullable
    public static UUID toUUID(@Nullable Guid guid) {
        return guid == null ? null : guid.uuid;
    }

    @NotNull
    public UUID toUUID() {
        return uuid;
    }

    /** The canonical text, as stored and sent to clients. */
    @NotNull
    public String format() {
        return uuid.toString();
    }

    @Override
    public int compareTo(@NotNull Guid other) {
        int result = Long.compareUnsigned(uuid.getMostSignificantBits(), other.uuid.getMostSignificantBits());
        return result != 0 ? result
                : Long.compareUnsigned(uuid.getLeastSignificantBits(), other.uuid.getLeastSignificantBits());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Guid && uuid.equals(((Guid) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return format();
    }
}
