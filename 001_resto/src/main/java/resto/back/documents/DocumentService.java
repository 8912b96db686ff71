package resto.back.documents;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.caller.TerminalSessionImpl;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Guid;

/**
 * Saves documents for users: the checks of a user's save (see
 * {@link ProcessableDocument#onBeforeUserSave}), then the save with the status. Inside a store
 * session the user checks run only when the session enables permissions.
 */
public final class DocumentService {
    private DocumentService() {
    }

    /** The stored document of the type, loaded when it is not in memory; null if none. */
    @Nullable
    public static AbstractDocument<?> getDocument(@NotNull DocumentType type, @NotNull Guid id) {
        return RestoServiceLocator.get(AbstractMemoryEntityManager.class).getOrLoadCachedEntity(type.getDocumentClass(), id);
    }

    public static DocumentValidationResult saveDocumentWithStatus(@NotNull AbstractDocument<?> document, @NotNull DocumentStatus newStatus) {
        return saveDocumentWithStatus(document, newStatus, false);
    }

    /**
     * Saves the document with the status; a processed document saved processed is reposted whole
     * when {@code forceReprocessing}, else only as far as it changed.
     */
    public static DocumentValidationResult saveDocumentWithStatus(@NotNull AbstractDocument<?> document, @NotNull DocumentStatus newStatus,
                                                                  boolean forceReprocessing) {
        if (document instanceof ProcessableDocument) {
            ProcessableDocument<?> processable = (ProcessableDocument<?>) document;
            if (StoreSessionTemplate.isUserSave()) {
                processable.onBeforeUserSave(getDocument(document.getType(), document.getId()), newStatus);
            }
            processable.saveWithStatus(newStatus, forceReprocessing, TerminalSessionImpl.getUserSafe());
        } else {
            document.setStatus(newStatus);
            document.mergeSaveOrUpdate();
        }
        return new DocumentValidationResult(document.getDocumentNumber(), true);
    }

    /** Saves the document with the status given, or with its own when none is. */
    public static DocumentValidationResult saveOrUpdateDocument(@NotNull AbstractDocument<?> document, @Nullable DocumentStatus newStatus) {
        return saveDocumentWithStatus(document, newStatus == null ? document.getStatus() : newStatus);
    }

    /** Deletes the stored document (keeping it, marked deleted, with nothing posted). */
    public static void deleteIncomingDocument(@NotNull Guid id, @NotNull DocumentType type) {
        AbstractDocument<?> document = getDocument(type, id);
        if (document == null) {
            throw RestoException.format("No %s with id %s", type, id);
        }
        saveDocumentWithStatus(document, DocumentStatus.DELETED);
    }
}
