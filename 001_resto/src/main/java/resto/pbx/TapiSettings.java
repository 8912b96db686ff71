package resto.pbx;

/** Settings of the telephony (TAPI) link; the server stores them in CafeSetup. */
public class TapiSettings {
}
