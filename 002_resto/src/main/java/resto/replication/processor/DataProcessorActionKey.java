package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

/** Counts of filtered entities are kept per processor, entity class and action. */
public record DataProcessorActionKey(@NotNull DataProcessor<?> processor, @NotNull Class<?> entityClass,
                                     @NotNull EntityReplicationAction action) {

    @NotNull
    public static DataProcessorActionKey of(@NotNull DataProcessor<?> processor, @NotNull Class<?> entityClass,
                                            @NotNull EntityReplicationAction action) {
        return new DataProcessorActionKey(processor, entityClass, action);
    }
}
