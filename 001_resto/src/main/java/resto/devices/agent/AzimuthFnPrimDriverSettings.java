/*
 * Device settings for a serial-connected fiscal driver: port number, baud rate, taxation system,
 * width of font 0 and an OFD protocol version string. equals and hashCode cover all of these plus
 * the base settings, so two instances with the same values compare equal.
 */
package resto.devices.agent;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.front.print.TaxationSystem;

@DataClass
public class AzimuthFnPrimDriverSettings extends DeviceSettings {

    private int portNumber;

    private int baudRate;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private TaxationSystem taxationSystem = TaxationSystem.COMMON;

    /**
     * Defaults to 40 when no stored value exists.
     */
    @DefaultNumber(40)
    private int font0Width;

    /**
     * Package-private, unlike the other fields, and may be null; equals compares it with
     * Objects.equals.
     */
    String ofdProtocolVersion;

    protected AzimuthFnPrimDriverSettings() {

    }

    /**
     * Sets only autorun, port and baud rate. Taxation stays COMMON, and the remaining fields keep
     * their defaults.
     */
    public AzimuthFnPrimDriverSettings(boolean autorun, int port, int baudRate) {
        super(autorun);
        this.portNumber = port;
        this.baudRate = baudRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        AzimuthFnPrimDriverSettings that = (AzimuthFnPrimDriverSettings) o;
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                font0Width == that.font0Width &&
                taxationSystem == that.taxationSystem &&
                Objects.equals(ofdProtocolVersion, that.ofdProtocolVersion);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances get equal hashes.
        return Objects.hash(super.hashCode(), portNumber, baudRate, taxationSystem, font0Width, ofdProtocolVersion);
    }
}
