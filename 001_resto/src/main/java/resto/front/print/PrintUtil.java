/*
 * Static helper that hard-wraps text to a fixed character width.
 */
package resto.front.print;

public final class PrintUtil {
    private PrintUtil() {
    }

    /** Breaks every line longer than {@code width} characters into lines of at most that many. */
    public static String adjustTextWidth(String text, int width) {
        // A width of zero or less returns the text unchanged.
        if (width <= 0) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        // A limit of -1 keeps trailing empty lines, so trailing newlines survive.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // Example: "abcdefg" at width 3 becomes "abc", "def", "g".
            while (line.length() > width) {
                result.append(line, 0, width).append('\n');
                line = line.substring(width);
            }
            result.append(line);
            if (i < lines.length - 1) {
                result.append('\n');
            }
        }
        return result.toString();
    }
}
