/*
 * Persisted, root-cached entity holding front-session duration limits: one overall maximum in
 * seconds and a map of per-role values. Both setters place the assignment between updating() and
 * update() from PersistedEntity, and writing the fields directly skips that pair of calls. The
 * copy constructor keeps the source's id, while the no-argument constructor takes a new one from
 * Guid.next().
 */
package resto.front;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.validation.constraints.NotNull;

import org.joda.time.Hours;

import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.Updatable;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(
    loader = PersistedEntityLoader.class
)
public class FrontSessionsProperties extends PersistedEntity {

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<Role, Long> maximumSessionDurationForRole = Maps.newHashMap();

    @Updatable
    @DefaultNumber(24 * 3600)
    private long maximumSessionDuration = Hours.hours(24).toStandardSeconds().getSeconds();

    @ConstructorWithoutArgs(publicInSharp = true)
    public FrontSessionsProperties() {
        super(Guid.next());
    }

    public FrontSessionsProperties(@org.jetbrains.annotations.NotNull FrontSessionsProperties sessionsProperties) {
        super(sessionsProperties.getId());
        this.maximumSessionDuration = sessionsProperties.maximumSessionDuration;
        // The map reference is shared, not copied, so later changes to the map through either
        // object are seen by both.
        this.maximumSessionDurationForRole = sessionsProperties.maximumSessionDurationForRole;
    }

    @org.jetbrains.annotations.NotNull
    public Map<Role, Long> getMaximumSessionDurationForRole() {
        return maximumSessionDurationForRole;
    }

    public void setMaximumSessionDurationForRole(@org.jetbrains.annotations.NotNull  Map<Role, Long> maximumSessionDurationForRole) {
        updating();
        this.maximumSessionDurationForRole = maximumSessionDurationForRole;
        update();
    }

    public long getMaximumSessionDuration() {
        return maximumSessionDuration;
    }

    public void setMaximumSessionDuration(long maximumSessionDuration) {
        updating();
        this.maximumSessionDuration = maximumSessionDuration;
        update();
    }
}
