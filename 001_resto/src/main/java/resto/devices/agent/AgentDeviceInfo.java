package resto.devices.agent;

import resto.db.DataClass;

/** A device attached to an agent's computer, as the agent reports it. */
@DataClass
public class AgentDeviceInfo {
}
