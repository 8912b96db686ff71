package resto.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.jetbrains.annotations.NotNull;

/**
 * Message digests as lower-case hex strings.
 */
public final class HashUtils {

    private HashUtils() {
    }

    /** SHA-1 of the string's UTF-8 bytes. */
    @NotNull
    public static String sha1Hash(@NotNull String text) {
        return hash("SHA-1", text.getBytes(StandardCharsets.UTF_8));
    }

    @NotNull
    public static String sha256Hash(@NotNull byte[] data) {
        return hash("SHA-256", data);
    }

    private static String hash(String algorithm, byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            // Every JVM must provide SHA-1 and SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
