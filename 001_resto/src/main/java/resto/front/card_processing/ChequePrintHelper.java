package resto.front.card_processing;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Builds the text of a card system's report cheque line by line for a printer with two fonts:
 * font 1 (wide, fewer characters a line) and font 2 (normal). Lines may carry the printer's font
 * tags {@code <f1>} and {@code <f2>}.
 */
public class ChequePrintHelper {
    private final int font1Width;
    private final int font2Width;
    @NotNull
    private final List<String> lines = new ArrayList<>();

    public ChequePrintHelper(int font1Width, int font2Width) {
        this.font1Width = font1Width;
        this.font2Width = font2Width;
    }

    /** A sum as printed on cheques: two decimals, e.g. "100.00". */
    @NotNull
    public static String formatSum(@NotNull BigDecimal sum) {
        return sum.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public int getFont1Width() {
        return font1Width;
    }

    public int getFont2Width() {
        return font2Width;
    }

    public void println(@NotNull String line) {
        lines.add(line);
    }

    public void println() {
        println("");
    }

    /** A title centred in the normal font. */
    public void printTitle(@NotNull String title) {
        println(StringUtils.center(title, font2Width));
    }

    /** left and right on one line of the given width, at least one space between them. */
    @NotNull
    public String alignWidth(@NotNull String left, @NotNull String right, int width) {
        return left + StringUtils.repeat(' ', Math.max(1, width - left.length() - right.length())) + right;
    }

    /** The lines printed so far. */
    @NotNull
    public List<String> getLines() {
        return lines;
    }
}
