package resto.licensing;

/** Country-specific features a licence may switch on. */
public enum RegionalFeatureId {
    /** Addresses follow the UAE addressing system (street and address details instead of house). */
    UAE_ADDRESSING_SYSTEM
}
