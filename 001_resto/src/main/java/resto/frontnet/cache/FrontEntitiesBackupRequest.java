/*
 * Carries a terminal's backup request: the group whose entities are wanted, the ids of the
 * reserves and deliveries the terminal already holds, and two pairs of known revisions for streets
 * and customers, one Integer pair and one Long local pair. An instance is filled once by the full
 * constructor and is then only read through the getters.
 */
package resto.frontnet.cache;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.config.Group;
import resto.db.DataClass;
import resto.db.Guid;

/**
 * What a terminal asks to restore: its group's active reserves and deliveries except those it
 * holds, and the streets and customers changed after the (local) revisions it knows; a null
 * revision asks for none.
 */
@DataClass
public class FrontEntitiesBackupRequest {
    private Group group;
    /**
     * Starts empty, so an instance made by the no-argument constructor still returns non-null
     * collections.
     */
    @NotNull
    private Collection<Guid> excludedReserves = new ArrayList<>();
    @NotNull
    private Collection<Guid> excludedDeliveries = new ArrayList<>();
    /**
     * Boxed so that null can mean asking for no streets. A value of 0 is a real revision and asks
     * for the changes after it.
     */
    @Nullable
    private Integer streetsKnownRevision;
    @Nullable
    private Integer customersKnownRevision;
    /**
     * The local revisions are kept apart from the Integer revisions above, and a request may set
     * either pair or both.
     */
    @Nullable
    private Long streetsKnownLocalRevision;
    @Nullable
    private Long customersKnownLocalRevision;

    protected FrontEntitiesBackupRequest() {
    }

    /**
     * The collections are stored as passed, not copied, so later changes by the caller show
     * through the getters.
     */
    public FrontEntitiesBackupRequest(Group group, @NotNull Collection<Guid> excludedReserves, @NotNull Collection<Guid> excludedDeliveries,
                                      @Nullable Integer streetsKnownRevision, @Nullable Integer customersKnownRevision,
                                      @Nullable Long streetsKnownLocalRevision, @Nullable Long customersKnownLocalRevision) {
        this.group = group;
        this.excludedReserves = excludedReserves;
        this.excludedDeliveries = excludedDeliveries;
        this.streetsKnownRevision = streetsKnownRevision;
        this.customersKnownRevision = customersKnownRevision;
        this.streetsKnownLocalRevision = streetsKnownLocalRevision;
        this.customersKnownLocalRevision = customersKnownLocalRevision;
    }

    public Group getGroup() {
        return group;
    }

    @NotNull
    public Collection<Guid> getExcludedReserves() {
        return excludedReserves;
    }

    @NotNull
    public Collection<Guid> getExcludedDeliveries() {
        return excludedDeliveries;
    }

    @Nullable
    public Integer getStreetsKnownRevision() {
        return streetsKnownRevision;
    }

    @Nullable
    public Integer getCustomersKnownRevision() {
        return customersKnownRevision;
    }

    @Nullable
    public Long getStreetsKnownLocalRevision() {
        return streetsKnownLocalRevision;
    }

    @Nullable
    public Long getCustomersKnownLocalRevision() {
        return customersKnownLocalRevision;
    }
}
