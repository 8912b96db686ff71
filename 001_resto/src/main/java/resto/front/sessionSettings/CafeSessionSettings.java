package resto.front.sessionSettings;

/** Settings of the front's cash sessions; the fronts read and fill them, the server stores them in CafeSetup. */
public class CafeSessionSettings {
}
