package resto.chain.menu;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

/** Items of a time table would be in effect at the same time; the text lists the clashes. */
public class TimeTableIntersectionException extends DisplayableException {
    /**
     * @param caption the title of the message
     * @param warning whether the clash is a warning (checked only while the caller enables
     *                warnings) rather than an error; the text is the same either way
     * @param message the clashes, one a line
     */
    public TimeTableIntersectionException(@NotNull LocalizedMessages caption, boolean warning, @NotNull String message) {
        super(LocalizationUtil.getMessage(caption) + "\n" + message);
    }
}
