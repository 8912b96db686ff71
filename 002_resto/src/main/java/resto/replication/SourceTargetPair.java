package resto.replication;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/** The direction of a replication run: data goes from the source node to the target node. */
@DataClass
public class SourceTargetPair {
    private ServerNode source;
    private ServerNode target;

    @ConstructorWithoutArgs
    protected SourceTargetPair() {
    }

    public SourceTargetPair(@NotNull ServerNode source, @NotNull ServerNode target) {
        this.source = source;
        this.target = target;
    }

    public ServerNode getSource() {
        return source;
    }

    public ServerNode getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return source + " -> " + target;
    }
}
