package resto.front.print;

/** The flow control of a serial port a printer is connected to. */
public enum SerialPortFlowControl {
}
