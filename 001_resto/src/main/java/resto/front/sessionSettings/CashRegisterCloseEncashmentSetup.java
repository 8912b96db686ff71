package resto.front.sessionSettings;

/** What a cash register does with the cash when its shift closes. */
public enum CashRegisterCloseEncashmentSetup {
    /** Takes all the cash out, then pays the change fund back in. */
    FULLANDPAYIN
}
