package resto.back.store.recompute;

import org.jetbrains.annotations.NotNull;

/**
 * Runs store work (processing documents) as one store session. With permissions enabled the saves
 * in the session count as a user's, so their user checks run (see
 * {@code DocumentService.saveDocumentWithStatus}); without, they are the system's.
 */
public final class StoreSessionTemplate {
    private static final ThreadLocal<StoreSessionTemplate> CURRENT = new ThreadLocal<>();

    private boolean permissionsEnabled;
    /**
     * Whether the session's checks may stop on warnings. The check that needs it (no store balance
     * left negative) reads balances inside the session's transaction, which this build's
     * transactions DAO refuses, so none uses it yet.
     */
    private boolean enableWarnings;

    private StoreSessionTemplate() {
    }

    @NotNull
    public static StoreSessionTemplate create() {
        return new StoreSessionTemplate();
    }

    @NotNull
    public StoreSessionTemplate enablePermissions() {
        permissionsEnabled = true;
        return this;
    }

    @NotNull
    public StoreSessionTemplate setEnableWarnings(boolean enableWarnings) {
        this.enableWarnings = enableWarnings;
        return this;
    }

    /** Runs the work as the session; a session inside another joins that one. */
    public void exec(@NotNull Runnable action) {
        if (CURRENT.get() != null) {
            action.run();
            return;
        }
        CURRENT.set(this);
        try {
            action.run();
        } finally {
            CURRENT.remove();
        }
    }

    /** Whether a document saved now is saved by a user: outside a session, or in one with permissions. */
    public static boolean isUserSave() {
        StoreSessionTemplate session = CURRENT.get();
        return session == null || session.permissionsEnabled;
    }
}
