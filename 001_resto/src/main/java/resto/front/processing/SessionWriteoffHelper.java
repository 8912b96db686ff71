package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.documents.DocumentType;
import resto.back.sales.ItemSaleEvent;
import resto.front.CafeSetup;
import resto.utils.DayTime;

/** Dates of the documents made from a cash session's sales. */
public final class SessionWriteoffHelper {
    private SessionWriteoffHelper() {
    }

    /**
     * The documents of a sale are dated at the operational day's close time (the session
     * documents' time, see CafeSetup's validation) of the sale's business day, whatever their type.
     */
    @NotNull
    public static DateTime calculateDateIncoming(@NotNull ItemSaleEvent saleEvent, @NotNull DocumentType documentType) {
        CafeSetup cafe = CafeSetup.getCafe();
        DayTime dayStart = cafe.getBusinessDateSettings().getDayStartTime();
        return new DateTime(saleEvent.getDate()).minusHours(dayStart.getHours()).minusMinutes(dayStart.getMinutes())
                .toLocalDate().toDateTime(cafe.getOperationalDaySettings().getDayCloseTime());
    }
}
