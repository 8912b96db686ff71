package resto.front.cashdrawer;

/** A cash drawer of a cash register and the device it is opened and checked through. */
public class CashDrawerHolder {
    private ICashDrawerCommonTask cashDrawerDevice;

    protected CashDrawerHolder() {
    }

    public ICashDrawerCommonTask getCashDrawerDevice() {
        return cashDrawerDevice;
    }
}
