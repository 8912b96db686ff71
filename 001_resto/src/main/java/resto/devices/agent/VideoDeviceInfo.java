package resto.devices.agent;

import resto.db.DataClass;

/** A video capture device installed on an agent's computer. */
@DataClass
public class VideoDeviceInfo {
}
