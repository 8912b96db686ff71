// Stand-in for the drivers of the camera models, which are not in this build; the server sends a
// camera no task.
package resto.devices;

public class StandInCameraDriver extends CameraDriver {
}
