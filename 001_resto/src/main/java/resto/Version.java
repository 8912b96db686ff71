package resto;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import resto.server.VersionPart;

/**
 * A server version "major.minor.build.revision", e.g. "9.4.0.0" (the long description). The
 * database records the version that last wrote it.
 */
public final class Version implements Comparable<Version> {
    private static final Pattern LONG_DESCRIPTION = Pattern.compile("\\d{1,9}(\\.\\d{1,9}){3}");
    /** Keep the major.minor in step with the newest upgrade script folder. */
    private static final Version CURRENT = fromLongDescription("9.4.0.0");

    /** Indexed by {@link VersionPart#ordinal()}. */
    private final int[] parts;

    private Version(int[] parts) {
        this.parts = parts;
    }

    @NotNull
    public static Version getCurrentVersion() {
        return CURRENT;
    }

    public static boolean isValidLongDescription(@NotNull String text) {
        return LONG_DESCRIPTION.matcher(text).matches();
    }

    @NotNull
    public static Version fromLongDescription(@NotNull String text) {
        if (!isValidLongDescription(text)) {
            throw RestoException.format("Malformed version: '%s'", text);
        }
        return new Version(Arrays.stream(text.split("\\.")).mapToInt(Integer::parseInt).toArray());
    }

    @NotNull
    public String getLongDescription() {
        return parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
    }

    /** The text recorded with each executed upgrade script. */
    @NotNull
    public String getInternalVersion() {
        return getLongDescription();
    }

    @Override
    public int compareTo(@NotNull Version other) {
        return compareTo(other, VersionPart.REVISION);
    }

    /** Compares the parts from the major one down to {@code upTo}, ignoring the less significant ones. */
    public int compareTo(@NotNull Version other, @NotNull VersionPart upTo) {
        for (int i = 0; i <= upTo.ordinal(); i++) {
            int result = Integer.compare(parts[i], other.parts[i]);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && Arrays.equals(parts, ((Version) o).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        return getLongDescription();
    }
}
