package resto.customization;

import org.jetbrains.annotations.NotNull;

/** What the server is deployed as: a restaurant server (this class) or a chain server. */
public class Edition {
    @NotNull
    private final String id;
    @NotNull
    private final String productName;

    Edition(@NotNull String id, @NotNull String productName) {
        this.id = id;
        this.productName = productName;
    }

    /** The value of the {@code edition} setting that selects this edition. */
    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public String getProductName() {
        return productName;
    }

    public boolean isChain() {
        return false;
    }
}
