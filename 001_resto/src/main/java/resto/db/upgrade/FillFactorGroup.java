package resto.db.upgrade;

/** The fill factors (percent of each index page filled when built) of the server's indexes. */
public enum FillFactorGroup {
    /** Leaves room for rows inserted later between existing keys. */
    DEFAULT(90);

    private final int value;

    FillFactorGroup(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
