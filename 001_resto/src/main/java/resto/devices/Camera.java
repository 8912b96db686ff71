/*
 * A persisted camera device that keeps creation and deletion timestamps and a set of other agent
 * devices linked to it. The constructor stamps the creation time and saves. addDevice and
 * removeDevice change the set and call update(). detachAndMarkDeleted records the deletion time
 * before marking the entity deleted.
 */
package resto.devices;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;

import resto.caller.Arg;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

/**
 * Камера. Используется для просмотра и сохранения видежаписи с нескольких устройств
 */
@RootCachedEntity(loader = PersistedEntityLoader.class)
public class Camera extends AgentDevice<CameraDriver> {
    @DefaultNull
    private Date createTime;
    @DefaultNull
    private Date deleteTime;
    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Set<AgentDevice> spyDevices = new HashSet<>();

    protected Camera() {
    }

    @SuppressWarnings("UnusedDeclaration")
    public Camera(@Arg("agentId") Guid agentId,
                  @Arg("deviceId") Guid deviceId,
                  @Arg("driver") CameraDriver driver,
                  @Arg(value = "friendlyName", req = false) String friendlyName) {
        super(agentId, deviceId, driver, friendlyName);
        // The creation time comes from the clock at construction. save() runs only after every
        // field is assigned, so the saved state includes them.
        this.createTime = new Date();
        this.deleteTime = null;
        save();
    }

    @Override
    public String getDeviceName() {
        return "CameraDevice";
    }

    @Override
    public void detachAndMarkDeleted() {
        deleteTime = new Date();
        markDeleted();
    }

    // Getters ---------------------------------------------------------------------------------------------------------

    public Date getCreationTime() {
        return createTime;
    }

    public Date getDeleteTime() {
        return deleteTime;
    }

    // Modifying methods -----------------------------------------------------------------------------------------------

    public void addDevice(AgentDevice d) {
        // update() runs even when the device was already in the set, whereas removeDevice calls it
        // only when remove reports a change.
        spyDevices.add(d);
        update();
    }

    public void removeDevice(AgentDevice d) {
        if (spyDevices.remove(d)) {
            update();
        }
    }

    // Complex getters -------------------------------------------------------------------------------------------------

    public Set<AgentDevice> getSpyDevices() {
        // Callers get a read-only view, so additions must go through addDevice. The view still
        // reflects later changes made to the set.
        return Collections.unmodifiableSet(spyDevices);
    }

    @Override
    public void afterCreated() {
        // Clearing the field first means getDeleteTime returns null once this hook has run,
        // whatever value it held before.
        deleteTime = null;
        super.afterCreated();
    }
}
