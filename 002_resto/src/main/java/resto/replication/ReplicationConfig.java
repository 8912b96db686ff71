package resto.replication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/** What a replication run carries: the simple names of the replicated entity classes. */
@DataClass
public class ReplicationConfig {
    private List<String> classes = new ArrayList<>();

    @ConstructorWithoutArgs
    protected ReplicationConfig() {
    }

    public ReplicationConfig(@NotNull Collection<String> classes) {
        this.classes = new ArrayList<>(classes);
    }

    @NotNull
    public List<String> getClasses() {
        return classes;
    }
}
