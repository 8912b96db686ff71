package resto.replication;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

import resto.db.Guid;

/**
 * Where an export starts: the revision the target already has, and for a call-centre target the
 * revision each of its additional departments already has.
 */
public class RevisionConfig {
    private final int mainRevisionFrom;
    @Nullable
    private final Map<Guid, Integer> additionalDepartmentsRevisions;

    public RevisionConfig(int mainRevisionFrom, @Nullable Map<Guid, Integer> additionalDepartmentsRevisions) {
        this.mainRevisionFrom = mainRevisionFrom;
        this.additionalDepartmentsRevisions = additionalDepartmentsRevisions;
    }

    public int getMainRevisionFrom() {
        return mainRevisionFrom;
    }

    @Nullable
    public Map<Guid, Integer> getAdditionalDepartmentsRevisions() {
        return additionalDepartmentsRevisions;
    }
}
