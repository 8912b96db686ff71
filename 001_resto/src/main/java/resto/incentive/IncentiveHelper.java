package resto.incentive;

import com.google.common.base.Function;

import java.util.Date;

import resto.back.sales.CloseSessionEvent;

public final class IncentiveHelper {
    /** The date a session's revenue counts for: the day the session was opened. */
    public static final Function<CloseSessionEvent, Date> FUNCTION_SESSION_DATE_REVENUE = CloseSessionEvent::getOpenDate;

    private IncentiveHelper() {
    }
}
