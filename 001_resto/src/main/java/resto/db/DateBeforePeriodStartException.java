package resto.db;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.DisplayableException;
import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;
import resto.utils.log4j.RestoLogger;

/**
 * A change dated before the start of the period that may still be changed.
 */
public class DateBeforePeriodStartException extends DisplayableException {
    private static final RestoLogger LOG = RestoLogger.getLogger();

    public DateBeforePeriodStartException(@NotNull String message) {
        super(message);
    }

    /**
     * Throws with the localized message if the date is before the period start; a null date (an
     * open end) is never before it.
     *
     * @param periodName what the start is, for the log (e.g. "client", "today")
     * @param entity     the entity being changed, for the log
     */
    public static void assertDate(@NotNull String periodName, @NotNull Date periodStart, @Nullable Date date,
                                  @Nullable Object entity, @NotNull LocalizedMessages message, Object... args) {
        if (date != null && date.before(periodStart)) {
            LOG.info.format("Date %tF of %s is before the %s period start %tF", date, entity, periodName, periodStart);
            throw new DateBeforePeriodStartException(LocalizationUtil.getMessage(message, args));
        }
    }
}
