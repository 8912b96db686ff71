/*
 * Enum of device categories. Each constant carries a fixed PascalCase string, which
 * getDeviceTypeName returns, and that string is spelled differently from the identifier; for
 * example, CASH_REGISTER gives "CashRegister".
 */
package resto.front;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public enum DeviceType {
    CASH_REGISTER("CashRegister"),
    PRINTER_DEVICE("PrinterDevice"),
    CAMERA_DEVICE("CameraDevice"),
    CUSTOMER_DISPLAY("CustomerDisplay"),
    CARD_PROCESSING("CardProcessing"),
    SCALE_DEVICE("ScaleDevice"),
    CASH_DRAWER_DEVICE("CashDrawerDevice"),
    POWER_DEVICE("PowerDevice");

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String deviceTypeName;

    DeviceType(@org.jetbrains.annotations.NotNull String deviceTypeName) {
        this.deviceTypeName = deviceTypeName;
    }

    @org.jetbrains.annotations.NotNull
    public String getDeviceTypeName() {
        return deviceTypeName;
    }
}
