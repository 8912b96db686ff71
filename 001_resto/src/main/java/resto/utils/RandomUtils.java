package resto.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Shared random sources.
 */
public final class RandomUtils {

    /**
     * A secure random that never blocks waiting for entropy (NativePRNGNonBlocking where the
     * platform has it, else the default one), so token generation cannot stall a request.
     */
    public static final SecureRandom NON_BLOCKING_SECURE_RANDOM = createNonBlocking();

    private RandomUtils() {
    }

    private static SecureRandom createNonBlocking() {
        try {
            return SecureRandom.getInstance("NativePRNGNonBlocking");
        } catch (NoSuchAlgorithmException e) {
            return new SecureRandom();
        }
    }
}
