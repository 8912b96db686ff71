/*
 * Successful agent reply that carries a list of VideoDeviceInfo entries. The list is null until
 * setVideoDevices or the populating code assigns it.
 */
package resto.devices.agent;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class VideoDeviceList extends AgentOkResult {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<VideoDeviceInfo> videoDevices;

    @org.jetbrains.annotations.NotNull
    public List<VideoDeviceInfo> getVideoDevices() {
        return videoDevices;
    }

    public void setVideoDevices(@org.jetbrains.annotations.NotNull List<VideoDeviceInfo> videoDevices) {
        // Keeps the given list instance without copying, so the getter returns exactly what was
        // set.
        this.videoDevices = videoDevices;
    }
}
