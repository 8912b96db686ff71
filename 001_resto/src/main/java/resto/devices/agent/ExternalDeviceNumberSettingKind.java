package resto.devices.agent;

/** What a numeric {@link ExternalDeviceNumberSetting} holds; the plug-in names the kind. */
public enum ExternalDeviceNumberSettingKind {
}
