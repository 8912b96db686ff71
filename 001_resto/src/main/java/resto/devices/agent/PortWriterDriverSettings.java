/*
 * Settings for a printer driver that writes to a port or a named printer. They cover port type and
 * number, baud rate, flow control, address, printer name, two wait values, font, spooler options,
 * verbose logging flag, and optional page and raw-command settings. Plain getters and setters
 * expose most fields. equals and hashCode take in all seventeen fields plus the base settings, so
 * editing any one of them makes otherwise identical settings differ.
 */
package resto.devices.agent;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.DefaultString;
import resto.front.print.SerialPortFlowControl;

@DataClass
public class PortWriterDriverSettings extends DeviceSettings {

    /**
     * Port type is a free-form string; nothing in this class checks its value against portNumber,
     * baudRate or addr.
     */
    String portType;
    int portNumber;
    int baudRate;
    SerialPortFlowControl flowControl;
    String addr;
    String printerName;
    /**
     * The two wait values have no stored default and no range check; the setters accept any int,
     * negatives included.
     */
    int waitPriorSend;
    int waitWhileSend;
    /**
     * An empty font family is the stored default; equals compares it with Objects.equals, so ""
     * and null differ.
     */
    @DefaultString("")
    String fontFamily;
    /**
     * Font size defaults to 12 and bold to false.
     */
    @DefaultNumber(12)
    int fontSize;
    @DefaultBool(false)
    boolean fontBold;
    @DefaultBool(false)
    boolean spoolerEnabled;
    /**
     * The ping interval defaults to 10 and task expiry to 10 * 60 = 600, both in the same unit the
     * driver applies.
     */
    @DefaultNumber(10)
    int spoolerPingInterval;
    @DefaultNumber(10 * 60)
    int spoolerTaskExpiryDuration;
    @DefaultBool(false)
    boolean enableVerbosePrintingLog;
    /**
     * Page and raw-command settings default to null and have no accessors here. Their own equals
     * methods take part in this class's comparison.
     */
    @DefaultNull
    @Nullable
    PrinterPageSettings pageSettings;
    @DefaultNull
    @Nullable
    PrinterRawCommandSettings rawCommandSettings;

    /**
     * Public in the generated C# counterpart and protected here, so Java code builds instances
     * through the populating code and then sets fields.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected PortWriterDriverSettings() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        PortWriterDriverSettings that = (PortWriterDriverSettings) o;
        // Primitives and the flow-control enum are compared directly; strings and nested settings
        // go through Objects.equals, which treats two nulls as equal.
        return portNumber == that.portNumber &&
                baudRate == that.baudRate &&
                waitPriorSend == that.waitPriorSend &&
                waitWhileSend == that.waitWhileSend &&
                fontSize == that.fontSize &&
                fontBold == that.fontBold &&
                spoolerEnabled == that.spoolerEnabled &&
                spoolerPingInterval == that.spoolerPingInterval &&
                spoolerTaskExpiryDuration == that.spoolerTaskExpiryDuration &&
                enableVerbosePrintingLog == that.enableVerbosePrintingLog &&
                Objects.equals(portType, that.portType) &&
                flowControl == that.flowControl &&
                Objects.equals(addr, that.addr) &&
                Objects.equals(printerName, that.printerName) &&
                Objects.equals(fontFamily, that.fontFamily) &&
                Objects.equals(pageSettings, that.pageSettings) &&
                Objects.equals(rawCommandSettings, that.rawCommandSettings);
    }

    @Override
    public int hashCode() {
        // Hashes the same seventeen fields equals compares, plus the base hash, so equal settings
        // produce equal hashes.
        return Objects.hash(super.hashCode(),
                portType,
                portNumber,
                baudRate,
                flowControl,
                addr,
                printerName,
                waitPriorSend,
                waitWhileSend,
                fontFamily,
                fontSize,
                fontBold,
                spoolerEnabled,
                spoolerPingInterval,
                spoolerTaskExpiryDuration,
                enableVerbosePrintingLog,
                pageSettings,
                rawCommandSettings);
    }

    public String getPortType() {
        return portType;
    }

    /**
     * Setters here assign directly, with no validation and no change tracking, unlike
     * Agent.setAddresses.
     */
    public void setPortType(String portType) {
        this.portType = portType;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public SerialPortFlowControl getFlowControl() {
        return flowControl;
    }

    public void setFlowControl(SerialPortFlowControl flowControl) {
        this.flowControl = flowControl;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getPrinterName() {
        return printerName;
    }

    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    public int getWaitPriorSend() {
        return waitPriorSend;
    }

    public void setWaitPriorSend(int waitPriorSend) {
        this.waitPriorSend = waitPriorSend;
    }

    public int getWaitWhileSend() {
        return waitWhileSend;
    }

    public void setWaitWhileSend(int waitWhileSend) {
        this.waitWhileSend = waitWhileSend;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Uses a get prefix for this boolean, while spoolerEnabled uses is; keep these names when
     * renaming, as callers depend on them.
     */
    public boolean getFontBold() {
        return fontBold;
    }

    public void setFontBold(boolean fontBold) {
        this.fontBold = fontBold;
    }

    public boolean isSpoolerEnabled() {
        return spoolerEnabled;
    }

    public void setSpoolerEnabled(boolean spoolerEnabled) {
        this.spoolerEnabled = spoolerEnabled;
    }

    public int getSpoolerPingInterval() {
        return spoolerPingInterval;
    }

    public void setSpoolerPingInterval(int spoolerPingInterval) {
        this.spoolerPingInterval = spoolerPingInterval;
    }

    public int getSpoolerTaskExpiryDuration() {
        return spoolerTaskExpiryDuration;
    }

    public void setSpoolerTaskExpiryDuration(int spoolerTaskExpiryDuration) {
        this.spoolerTaskExpiryDuration = spoolerTaskExpiryDuration;
    }

    public boolean getEnableVerbosePrintingLog() {
        return enableVerbosePrintingLog;
    }

    /**
     * The verbose-log flag only changes the stored value; this class does nothing else with it.
     */
    public void setEnableVerbosePrintingLog(boolean enableVerbosePrintingLog) {
        this.enableVerbosePrintingLog = enableVerbosePrintingLog;
    }
}
