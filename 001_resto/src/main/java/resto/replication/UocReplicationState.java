/*
 * Persistent state for UOC synchronisation: the last server revision used, a polling period in
 * minutes, and a web server address. Each value is changed through a setter that brackets the
 * write with updating() and update(). The caching policy excludes this entity from caching in the
 * listed contexts.
 */
package resto.replication;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.EntityCachingPolicy;
import resto.db.Guid;
import resto.db.PersistedEntity;
import resto.db.RootCachedEntity;
import resto.db.loaders.PersistedEntityLoader;

@RootCachedEntity(loader = PersistedEntityLoader.class)
@EntityCachingPolicy(excludeFrom = { "FRONT_FF", "FRONT_TS", "SERVER", "INTEGRATION", "INTEGRATION_LIGHT", "DELIVERY", "UPDATER", "RESTAPI" })
public class UocReplicationState extends PersistedEntity
{
    /**
     * Server revision which is used for UOC sync
     */
    @NotNull
    private long lastRevision = -1;

    /**
     * Polling period in minutes
     */
    @NotNull
    @DefaultNumber(10)
    private int schedulePeriodInMinutes = 10;
    
    /**
     * iikoWeb server address
     */
    @DefaultNull
    @Nullable
    private String iikoWebAddress;


    @SuppressWarnings("unused") // для Гибернейта
    protected UocReplicationState()
    {
    }

    public UocReplicationState(Guid id)
    {
        super(id);
    }

    // Returns -1 on a newly constructed instance until setLastRevision stores a revision.
    public long getLastRevision()
    {
        return lastRevision;
    }

    public void setLastRevision(long lastRevision)
    {
        this.updating();
        this.lastRevision = lastRevision;
        this.update();
    }

    public int getSchedulePeriodInMinutes()
    {
        return schedulePeriodInMinutes;
    }

    // There is no range check, so zero or negative periods are stored as given. The field and its
    // DefaultNumber both default to 10.
    public void setSchedulePeriodInMinutes(int schedulePeriodInMinutes)
    {
        this.updating();
        this.schedulePeriodInMinutes = schedulePeriodInMinutes;
        this.update();
    }

    @Nullable
    public String getIikoWebAddress()
    {
        return iikoWebAddress;
    }

    public void setIikoWebAddress(@Nullable String iikoWebAddress)
    {
        this.updating();
        this.iikoWebAddress = iikoWebAddress;
        this.update();
    }


    @Override
    public String toStringOverride()
    {
        // The address is wrapped in quotes, so a null value prints as 'null'.
        String membersToString = String.format(
            "{lastRevision=%s, schedulePeriodInMinutes=%s, iikoWebAddress='%s'}"
            , lastRevision
            , schedulePeriodInMinutes
            , iikoWebAddress
        );
        return String.format("%s %s", super.toStringOverride(), membersToString);
    }
}
