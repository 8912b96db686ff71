package resto.pbx;

/** How a terminal logs in to the telephone exchange. */
public class PbxAuthorizationSettings {
}
