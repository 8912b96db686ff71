package resto.replication;

import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;

/** One replication run from a source node to a target node, and whether it succeeded. */
@Entity
@Access(AccessType.FIELD)
public class ReplicationEvent extends RestoEvent {
    public static final Property<ServerNode> SOURCE_NODE = new Property<>("sourceNode");
    public static final Property<ServerNode> TARGET_NODE = new Property<>("targetNode");
    public static final Property<Boolean> IS_SUCCESS = new Property<>("success");
    public static final ComparableProperty<Integer> SOURCE_REVISION = new ComparableProperty<>("sourceRevision");

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ServerNode sourceNode;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    private ServerNode targetNode;

    private boolean success;

    /** The revision of the source's data that the target holds after the run, as far as this server knows. */
    private int sourceRevision;

    protected ReplicationEvent() {
    }

    public ReplicationEvent(@NotNull Date date, @NotNull ServerNode sourceNode, @NotNull ServerNode targetNode, boolean success,
                            int sourceRevision) {
        super(date);
        this.sourceNode = sourceNode;
        this.targetNode = targetNode;
        this.success = success;
        this.sourceRevision = sourceRevision;
    }
}
