package resto.db;

import java.time.LocalDate;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.core.RestoServiceLocator;
import resto.front.CafeSetup;
import resto.utils.DateUtils;

/**
 * The periods of the entity manager, from the server settings ({@link CafeSetup}): the closed
 * period before its start date, and the days back from today that clients (and the loaders of a
 * time window) keep in memory. Before the settings exist, both periods start at
 * {@link DateUtils#MIN_DATE}.
 */
public class AsyncEntityManagerUtil {

    /** The length in days of the client period. */
    @Nullable
    public Integer definePeriodLength() {
        CafeSetup setup = getSetup();
        return setup == null ? null : setup.getPeriodLengthDays();
    }

    @NotNull
    public Date getPeriodStartDate() {
        CafeSetup setup = getSetup();
        return setup == null ? DateUtils.MIN_DATE : setup.getPeriodStartDate();
    }

    @NotNull
    public Date getClientPeriodStartDate() {
        Integer days = definePeriodLength();
        return days == null ? DateUtils.MIN_DATE : DateUtils.toDate(LocalDate.now().minusDays(days));
    }

    @Nullable
    private static CafeSetup getSetup() {
        List<CafeSetup> setups = RestoServiceLocator.get(EntityManager.class).getAllNotDeletedCopy(CafeSetup.class);
        return setups.isEmpty() ? null : setups.get(0);
    }
}
