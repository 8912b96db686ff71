/*
 * Base for replication processors that carry a fixed change identifier and a set of document types
 * to exclude. Subclasses choose the entity class in the constructor and decide per entity how the
 * excluded set is applied, reading it through getExcludedTypes.
 */
package resto.back.documents.compatibility;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import resto.back.documents.DocumentType;
import resto.replication.processor.AbstractDataProcessor;

/**
 * Абстрактный класс, позволяющий исключить документы определенного типа (указываются в конструкторе) при репликации на дочерние узлы
 */
abstract class AbstractDocumentTypeFilterProcessor<T> extends AbstractDataProcessor<T> {

    private final String changeId;
    protected final Set<DocumentType> documentTypes;

    protected AbstractDocumentTypeFilterProcessor(@NotNull Class<? extends T> processingClass,
                                                  @NotNull String changeId,
                                                  @NotNull DocumentType... documentTypes) {
        super(processingClass);
        this.changeId = changeId;
        // The varargs are copied into an immutable set, so duplicate types collapse and later
        // changes to the caller's array cannot alter filtering.
        this.documentTypes = ImmutableSet.copyOf(documentTypes);
    }

    @Override
    public final String getChangeId() {
        return changeId;
    }

    @NotNull
    protected final Set<DocumentType> getExcludedTypes() {
        return documentTypes;
    }
}
