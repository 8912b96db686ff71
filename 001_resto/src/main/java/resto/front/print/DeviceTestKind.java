package resto.front.print;

/** The kinds of test a device can be asked to run. */
public enum DeviceTestKind {
}
