/*
 * Successful agent reply that describes the agent: its devices, its installed UI culture string
 * and its OEM code page number. Callers only read it through getters.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

@DataClass
public class AgentInfo extends AgentOkResult {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<AgentDeviceInfo> agentDevices = new ArrayList<>();

    @NotNull
    @org.jetbrains.annotations.NotNull
    private String installedUICulture;

    private int oemCodePage;

    /**
     * Public no-argument constructor; the fields are filled by whatever populates data classes,
     * since no setters exist here.
     */
    @ConstructorWithoutArgs(publicInSharp=true)
    public AgentInfo() {
    }

    @org.jetbrains.annotations.NotNull
    public List<AgentDeviceInfo> getAgentDevices() {
        return agentDevices;
    }

    public String getInstalledUICulture() {
        return installedUICulture;
    }

    public int getOemCodePage() {
        return oemCodePage;
    }
}
