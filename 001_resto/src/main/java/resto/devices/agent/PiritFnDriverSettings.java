/*
 * Device settings for a fiscal driver that can connect through a port or a host address. They also
 * carry taxation, OFD protocol version, font 0 width and attribute, and code page. equals and
 * hashCode cover every one of these plus the base settings.
 */
package resto.devices.agent;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.front.print.ConnectionInterface;
import resto.front.print.TaxationSystem;

@DataClass
public class PiritFnDriverSettings extends DeviceSettings {
    /**
     * Package-private and nullable. Its value decides which connection fields apply: port number
     * and baud rate, or host address and port.
     */
    ConnectionInterface connectionInterface;
    private  int portNumber;
    private  int baudRate;
    /**
     * Host address and port default to an empty string and 0 when not stored.
     */
    @DefaultString("")
    String hostAddress;
    @DefaultNumber(0)
    int hostPort;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private TaxationSystem taxationSystem = TaxationSystem.COMMON;
    String ofdProtocolVersion;
    /**
     * Font 0 width and attribute default to 44 and 0.
     */
    @DefaultNumber(44)
    private int font0Width;
    @DefaultNumber(0)
    private int font0Attribute;
    /**
     * Code page is kept as a string with a stored default of "866".
     */
    @DefaultString("866")
    private String codePage;

    protected PiritFnDriverSettings() {

    }

    /**
     * Sets autorun, port and baud rate only. The connection interface stays null, and every other
     * field keeps its field initializer or default.
     */
    public PiritFnDriverSettings(boolean autorun, int port, int baudRate) {
        super(autorun);
        this.portNumber = port;
        this.baudRate = baudRate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        PiritFnDriverSettings that = (PiritFnDriverSettings) o;
        // Primitive fields are compared with ==, enums by reference, and nullable strings with
        // Objects.equals, so two null values count as equal.
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                hostPort == that.hostPort &&
                font0Width == that.font0Width &&
                font0Attribute == that.font0Attribute &&
                connectionInterface == that.connectionInterface &&
                Objects.equals(hostAddress, that.hostAddress) &&
                taxationSystem == that.taxationSystem &&
                Objects.equals(ofdProtocolVersion, that.ofdProtocolVersion) &&
                Objects.equals(codePage, that.codePage);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven values that equals compares, plus the base hash, so equal
        // instances hash alike.
        return Objects.hash(super.hashCode(), connectionInterface, portNumber, baudRate, hostAddress, hostPort, taxationSystem,
                ofdProtocolVersion, font0Width, font0Attribute, codePage);
    }
}
