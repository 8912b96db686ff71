package resto.rpc;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/** Ids of requests, as they appear in the logs and in the activity tracking. */
public final class RequestCallIdHelper {
    private RequestCallIdHelper() {
    }

    @NotNull
    public static Guid newRequestId() {
        return Guid.next();
    }
}
