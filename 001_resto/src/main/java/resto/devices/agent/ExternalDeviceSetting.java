package resto.devices.agent;

import resto.db.DataClassEntityField;

/** A setting that a device driven by an external plug-in declares for the user to fill in. */
@DataClassEntityField
public abstract class ExternalDeviceSetting {
}
