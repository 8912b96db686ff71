package resto.front.processing;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

import resto.back.store.services.IncomingService;

/** An act of services received in a session: one per supplier and accounts. */
public class IncomingServiceHeader extends DocumentHeader {
    public IncomingServiceHeader(@NotNull IncomingService service) {
        super(new DateTime(service.getDateIncoming()), null, service.getSessionId(),
                service.getSupplier(), service.getRevenueAccount(), service.getRevenueCreditAccountNullable());
    }
}
