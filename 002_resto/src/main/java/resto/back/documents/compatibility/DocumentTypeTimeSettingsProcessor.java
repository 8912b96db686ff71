/*
 * Trims a Corporation's default document times before replication by dropping entries keyed by
 * excluded document types. Trimming happens only when the inherited decision is REPLICATE, the
 * source is a chain node and the settings and time map are both present. The entity is modified in
 * place, and the inherited action is returned unchanged.
 */
package resto.back.documents.compatibility;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.store.DefaultDocumentTime;
import resto.chain.corporation.Corporation;
import resto.replication.ReplicationContext;
import resto.replication.processor.EntityReplicationAction;

/**
 * Фильтр настроек времени формирования документов по типам документов при репликации на дочерние узлы
 */
@Deprecated
public abstract class DocumentTypeTimeSettingsProcessor extends AbstractDocumentTypeFilterProcessor<Corporation> {

    protected DocumentTypeTimeSettingsProcessor(@NotNull String changeId, @NotNull DocumentType... documentTypes) {
        super(Corporation.class, changeId, documentTypes);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull Corporation corporation, ReplicationContext replicationContext) {
        EntityReplicationAction action = super.processReplicatable(corporation, replicationContext);
        // Null document settings or a null time map leave the corporation untouched instead of
        // failing on dereference.
        if (action == EntityReplicationAction.REPLICATE
                && replicationContext.getSourceTargetPair().getSource().isChainNode()
                && corporation.getDocumentSettings() != null
                && corporation.getDocumentSettings().getDefaultDocumentTimes() != null) {

            // filterKeys yields a live view, so it is copied into a new HashMap before being set
            // back. For example, three entries with one type excluded become an independent
            // two-entry map.
            Map<DocumentType, DefaultDocumentTime> documentTimes = Maps.newHashMap(Maps.filterKeys(
                    corporation.getDocumentSettings().getDefaultDocumentTimes(),
                    Predicates.not(Predicates.in(getExcludedTypes()))
            ));
            // This replaces the map on the entity passed in, so the caller's Corporation object
            // carries the trimmed times.
            corporation.getDocumentSettings().setDefaultDocumentTimes(documentTimes);
        }
        return action;
    }
}
