package resto.iikobiz.testConnection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/** The result of one connection test against the outside CRM service. */
@DataClass
public class ConnectionTest {
    @NotNull
    private final String name;
    private final boolean success;
    /** Why the test failed; null when it passed. */
    @Nullable
    private final String error;

    protected ConnectionTest() {
        this("", false, null);
    }

    public ConnectionTest(@NotNull String name, boolean success, @Nullable String error) {
        this.name = name;
        this.success = success;
        this.error = error;
    }
}
