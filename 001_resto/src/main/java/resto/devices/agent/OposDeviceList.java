/*
 * Successful agent reply that carries the names of OPOS devices. The list is null until
 * setOposDevices or the populating code assigns it.
 */
package resto.devices.agent;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class OposDeviceList extends AgentOkResult {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<String> oposDevices;

    @org.jetbrains.annotations.NotNull
    public List<String> getOposDevices() {
        return oposDevices;
    }

    public void setOposDevices(@org.jetbrains.annotations.NotNull List<String> oposDevices) {
        // Keeps the caller's list instance, so the caller's later changes show through the getter.
        this.oposDevices = oposDevices;
    }
}
