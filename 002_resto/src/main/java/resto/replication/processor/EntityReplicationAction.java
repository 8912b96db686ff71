package resto.replication.processor;

/** What a replication run does with an entity a processor looked at. */
public enum EntityReplicationAction {
    REPLICATE,
    NOT_REPLICATE
}
