package resto.utils.log4j;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public final class LoggingUtils {
    private LoggingUtils() {
    }

    /** The time since {@code startNanos} (a {@link System#nanoTime()} value), e.g. "1.234 s". */
    @NotNull
    public static String formatElapsedString(long startNanos) {
        return String.format("%.3f s", (System.nanoTime() - startNanos) / 1e9);
    }

    /**
     * Up to {@code limit} bytes from the head of the stream as UTF-8 text, pushed back so the
     * stream still yields them; the stream's pushback buffer must hold {@code limit} bytes.
     */
    @NotNull
    public static String limitedInputStreamRead(@NotNull PushbackInputStream in, int limit) throws IOException {
        byte[] buffer = new byte[limit];
        int length = 0;
        for (int n; length < limit && (n = in.read(buffer, length, limit - length)) > 0; ) {
            length += n;
        }
        in.unread(buffer, 0, length);
        return new String(buffer, 0, length, StandardCharsets.UTF_8);
    }
}
