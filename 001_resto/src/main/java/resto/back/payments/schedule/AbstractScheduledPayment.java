package resto.back.payments.schedule;

import resto.db.CachedEntity;

/** A payment planned on a schedule; the transactions paying it name it by id. */
public abstract class AbstractScheduledPayment extends CachedEntity {
    protected AbstractScheduledPayment() {
    }
}
