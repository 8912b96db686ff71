package resto.brand.out;

/** The names the parts of the system are shown by in messages. */
public final class BrandInfo {
    public static final String RMS = "restaurant server";
    public static final String CHAIN = "chain server";
    public static final String SERVER_INSTANCE = "server";
    public static final String CHAIN_APP_WIN = "chain office application";
    public static final String OFFICE_APP_WIN = "office application";
    public static final String POS_AGENT = "POS agent";

    private BrandInfo() {
    }
}
