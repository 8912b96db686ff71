package resto.front.sessionSettings;

/** How a cash session is assigned to an operational day. */
public enum CafeSessionOperationalDayAdjustmentSetup {
    BY_CLOSE_TIME
}
