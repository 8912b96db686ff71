package resto.licensing;

/**
 * Licensed modules the server code asks about, with the numeric ids the licence server knows them
 * by (the same numbers as {@link LicenseConnectionRequest#getModuleId()}).
 */
public enum ModuleId {
    FULL_EDITION(1),
    TAXCATEGORY_IN_PRICECHANGEORDER(2);

    private final int value;

    ModuleId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
