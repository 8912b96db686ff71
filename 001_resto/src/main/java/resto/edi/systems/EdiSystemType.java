package resto.edi.systems;

/** The kinds of electronic document interchange a supplier can be reached by. */
public enum EdiSystemType {
    /** Between the restaurants of one chain. */
    INTERNAL_EDI_SYSTEM,
    /** Through an outside EDI provider's service. */
    KONTUR_EDI_SYSTEM,
    /** Through the external API. */
    EXTERNAL_EDI_SYSTEM,
    /** An API the restaurant has not named. */
    UNSPECIFIED_EDI_SYSTEM
}
