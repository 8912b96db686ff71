package resto.devices.agent;

import resto.db.DataClass;

/** A task done; subclasses carry what the task returns. */
@DataClass
public class AgentOkResult extends AgentPostResult {
}
