package resto.replication.processor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.CachedEntity;

public final class DataProcessorUtil {

    private DataProcessorUtil() {
    }

    /**
     * Attaches to the failure which processor step failed on which entity, so the rethrown original
     * keeps its type and stack and still says where it came from.
     */
    public static void addSuppressedDetails(@NotNull Throwable e, @Nullable CachedEntity entity,
                                            @NotNull DataProcessor<?> processor, @NotNull String method) {
        e.addSuppressed(RestoException.format("Replication processor %s[%s].%s failed on entity %s",
                processor.getClass().getSimpleName(), processor.getChangeId(), method,
                entity == null ? "-" : String.format("%s[%s]: %s", entity.getClass().getSimpleName(), entity.getId(), entity)));
    }
}
