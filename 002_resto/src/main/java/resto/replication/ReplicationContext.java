package resto.replication;

import com.google.common.base.Function;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.sales.ItemSaleEvent;
import resto.chain.corporation.DepartmentEntity;
import resto.db.CachedEntity;
import resto.db.Guid;

/**
 * One replication run as processors see it: what is replicated, between which nodes, for which
 * revisions and to which model change set of the peer, plus the state shared by the steps of the
 * run.
 */
public interface ReplicationContext {

    @NotNull
    ReplicationConfig getReplicationConfig();

    int getRevisionFrom();

    int getRevisionTo();

    SourceTargetPair getSourceTargetPair();

    /** The change ids the peer's build knows: adapters and processors with these ids are skipped. */
    Set<String> getModelChangeSet();

    /** Entities found to be deleted while the run goes on, exported or applied with the rest. */
    @NotNull
    Set<CachedEntity> getAdditionalDeletedEntities();

    /** One value per owner for the whole run, made by the factory on first use. */
    <T> T getContextLocal(Object owner, Function<ReplicationContext, T> factoryFunction);

    /** The department the export criteria restrict to; null when the target is the chain. */
    @Nullable
    DepartmentEntity getTargetDepartmentForCriteria();

    /** The departments whose data the target receives; null when not restricted. */
    @Nullable
    Set<Guid> getTargetDepartmentsForFiltering();

    void setRepeatReplication(boolean repeatReplication);

    boolean isDataExportRepeated();

    /** Whether the import already checked the database for entities of a closed period. */
    boolean isAlreadyCheckedEntitiesInDb();

    boolean isNeedCheckIseWithDiscountsInDb();

    void setNeedCheckIseWithDiscountsInDb(boolean needCheckIseWithDiscountsInDb);

    void addIseToItemsProcessedByItemSaleEventDiscountProcessor(@NotNull ItemSaleEvent ise);

    boolean isIseAlreadyProcessedByItemSaleEventDiscountProcessor(@NotNull ItemSaleEvent ise);
}
