package resto.replication;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;

import resto.replication.conversion.ModelChangeAdapter;
import resto.replication.conversion.ReplicationModelAdapter;
import resto.replication.processor.DataProcessor;

/**
 * This build's side of replication: its adapters and processors, and the model change set it
 * announces to peers (the ids of both, as a peer skips a processor whose id it knows as well as
 * an adapter).
 */
public class DataReplicator {

    @NotNull
    private final ReplicationModelAdapter replicationModelAdapter;
    @NotNull
    private final SortedSet<String> currentModelChangeSet;

    public DataReplicator(@NotNull List<ModelChangeAdapter> adapters, @NotNull List<DataProcessor<?>> processors) {
        this.replicationModelAdapter = new ReplicationModelAdapter(adapters);
        SortedSet<String> changeSet = new TreeSet<>(replicationModelAdapter.getCurrentModelChangeSet());
        processors.stream().map(DataProcessor::getChangeId).filter(Objects::nonNull).forEach(changeSet::add);
        this.currentModelChangeSet = Collections.unmodifiableSortedSet(changeSet);
    }

    @NotNull
    public ReplicationModelAdapter getReplicationModelAdapter() {
        return replicationModelAdapter;
    }

    @NotNull
    public Set<String> getCurrentModelChangeSet() {
        return currentModelChangeSet;
    }
}
