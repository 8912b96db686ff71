package resto.front.print;

/** How a cash register is connected to the agent's computer. */
public enum ConnectionInterface {
}
