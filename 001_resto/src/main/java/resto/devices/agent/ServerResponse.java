package resto.devices.agent;

import resto.db.DataClass;

/** What the server answers to an {@link AgentRequest}. */
@DataClass
public class ServerResponse {
}
