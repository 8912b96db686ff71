package resto.back.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.db.PersistedEntity;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.LocalRevisionHelper;

/**
 * Процессор (адаптер) для PersistedEntity, сохряняющий в операции с сущностью в revisionPart хэшкод ее id.
 * @see resto.utils.LocalRevisionHelper
 */
public class PersistedEntityRevisionPartProcessor extends AbstractDataProcessor<PersistedEntity> {

    protected PersistedEntityRevisionPartProcessor() {
        super(PersistedEntity.class);
    }

    /**
     * Never filters anything: every entity is returned as REPLICATE, whether or not its revision
     * part was set.
     */
    @Override
    protected EntityReplicationAction processReplicatable(@NotNull final PersistedEntity entity, final ReplicationContext replicationContext) {
        // The hash code of the id is written only while importing on the chain. Otherwise the
        // entity passes unchanged.
        if (isImportingOnChain(replicationContext)) {
            // на импорте каждой сущности записываем в поле revisionPart
            // значение хэшкода ее id
            LocalRevisionHelper.updateRevisionPart(entity, entity.getId().hashCode());
        }
        // пропускаем реплицирование всех сущностей
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        return "PersistedEntityRevisionPartProcessor";
    }
}
