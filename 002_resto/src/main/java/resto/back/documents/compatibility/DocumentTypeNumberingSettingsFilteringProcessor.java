/*
 * Decides replication of DocumentNumberingSettings. For targets that are not chain nodes, settings
 * whose document type is excluded get NOT_REPLICATE and all others get REPLICATE. Chain-node
 * targets get the inherited decision.
 */
package resto.back.documents.compatibility;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.back.documents.numbering.DocumentNumberingSettings;
import resto.replication.ReplicationContext;
import resto.replication.processor.EntityReplicationAction;

/**
 * Абстрактный класс, позволяющий исключить {@link DocumentNumberingSettings с определенным типом документа} при репликации на дочерние узлы.
 * Не распространяется для узлов сети.
 */
@Deprecated
public abstract class DocumentTypeNumberingSettingsFilteringProcessor
        extends AbstractDocumentTypeFilterProcessor<DocumentNumberingSettings> {

    protected DocumentTypeNumberingSettingsFilteringProcessor(String changeId, DocumentType... documentTypes) {
        super(DocumentNumberingSettings.class, changeId, documentTypes);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull DocumentNumberingSettings entity, ReplicationContext replicationContext) {
        // Chain-node targets skip the type check entirely, so the exclusion applies only to other
        // targets.
        if (replicationContext.getSourceTargetPair().getTarget().isChainNode()) {
            return super.processReplicatable(entity, replicationContext);
        }
        // A null document type is not in the immutable set, so such settings are replicated.
        return getExcludedTypes().contains(entity.getDocumentType()) ? EntityReplicationAction.NOT_REPLICATE : EntityReplicationAction.REPLICATE;
    }
}
