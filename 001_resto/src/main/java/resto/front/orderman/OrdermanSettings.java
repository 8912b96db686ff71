package resto.front.orderman;

/** Settings of the handheld order terminals; the server stores them in CafeSetup. */
public class OrdermanSettings {
}
