package resto.db.cleaning.events;

/** Which old events the events cleaner removes; kept in CafeSetup. */
public class CleanEventsSettings {
}
