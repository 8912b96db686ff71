package resto.pbx;

/** Settings of the telephone exchange link; the server stores them in CafeSetup. */
public class PbxSettings {
}
