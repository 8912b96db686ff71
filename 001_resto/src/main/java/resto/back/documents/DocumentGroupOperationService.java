/*
 * Applies one status change or save to a batch of documents, giving each document its own new
 * transaction, and returns a map from document id to its validation result. The remote operations
 * each pass a fixed function to performGroupedDocumentOperation, which takes or loads the
 * documents, reads the warnings flag once and calls doGroupedDocumentOperation for each one. That
 * method runs the function inside a store session with permissions enabled. It turns runtime
 * failures into a result and rolls back only that document's transaction, so one bad document does
 * not stop the rest. The executor context check runs before any document is touched.
 */
package resto.back.documents;

import com.google.common.base.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import resto.DisplayableException;
import resto.RestoException;
import resto.RestoProperties;
import resto.back.store.CostPriceItemValidationException;
import resto.back.store.NegativeStoreBalanceException;
import resto.back.store.recompute.StoreSessionTemplate;
import resto.caller.Arg;
import resto.caller.Op;
import resto.chain.menu.TimeTableIntersectionException;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.core.EntityUtil;
import resto.core.RestoExecutor;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.rpc.NotTransacted;
import resto.rpc.RemoteService;
import resto.rpc.ServiceMethodCaller;
import resto.utils.log4j.RestoLogger;

/**
 * Сервис работы с документами.
 * Производит стандартные операции над документами с проведением.
 */
@RemoteService(name = "documentGroupOperation")
public class DocumentGroupOperationService {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    /**
     * Saves a deep clone with PROCESSED status, passing true as the extra flag. A document that is
     * not a ProcessableDocument throws IllegalArgumentException, which doGroupedDocumentOperation
     * catches as a RuntimeException and reports only as the generic unknown error.
     */
    private static final Function<AbstractDocument<?>, DocumentValidationResult> PROCESS =
            document -> {
                if (document instanceof ProcessableDocument)
                    return DocumentService.saveDocumentWithStatus(EntityUtil.deepClone(document), DocumentStatus.PROCESSED, true);
                else throw new IllegalArgumentException("Cannot process document that is not instance of ProcessableDocument");
            };

    /**
     * Only a PROCESSED document is accepted, and its clone goes back to NEW. Any other status
     * throws a DisplayableException that becomes this document's result instead of aborting the
     * batch.
     */
    private static final Function<AbstractDocument<?>, DocumentValidationResult> UNPROCESS =
            document -> {
                if (document.getStatus() == DocumentStatus.PROCESSED)
                    return DocumentService.saveDocumentWithStatus(EntityUtil.deepClone(document), DocumentStatus.NEW);
                throw DisplayableException.error(RestoServerErrors.Document_must_have_state_processed);
            };

    /**
     * Any status except DELETED is accepted. Deleting the same document twice therefore yields an
     * already-deleted error result rather than a second save.
     */
    private static final Function<AbstractDocument<?>, DocumentValidationResult> DELETE =
            document -> {
                if (document.getStatus() != DocumentStatus.DELETED)
                    return DocumentService.saveDocumentWithStatus(EntityUtil.deepClone(document), DocumentStatus.DELETED);
                throw DisplayableException.error(RestoServerErrors.Document_is_already_deleted);
            };

    /**
     * The inverse of DELETE: only a DELETED document is returned to NEW, and every other status
     * gives an error result.
     */
    private static final Function<AbstractDocument<?>, DocumentValidationResult> RESTORE =
            document -> {
                if (document.getStatus() == DocumentStatus.DELETED)
                    return DocumentService.saveDocumentWithStatus(EntityUtil.deepClone(document), DocumentStatus.NEW);
                throw DisplayableException.error(RestoServerErrors.Document_must_have_state_deleted);
            };

    /**
     * Unlike the status functions, this saves the caller's document object itself rather than a
     * deep clone, with null as the second argument.
     */
    private static final Function<AbstractDocument<?>, DocumentValidationResult> UPDATE =
            document -> DocumentService.saveOrUpdateDocument(document, null);

    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> processDocuments(@Arg("documentIds") Map<Guid, DocumentType> documentIds) {
        // Keys are the document ids. Each value's DocumentType supplies the class used to load
        // that document.
        return performGroupedDocumentOperation(documentIds, PROCESS);
    }

    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> undoProcessDocuments(@Arg("documentIds") Map<Guid, DocumentType> documentIds) {
        return performGroupedDocumentOperation(documentIds, UNPROCESS);
    }

    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> deleteIncomingDocuments(@Arg("documentIds") Map<Guid, DocumentType> documentIds) {
        return performGroupedDocumentOperation(documentIds, DELETE);
    }

    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> unDeleteIncomingDocuments(@Arg("documentIds") Map<Guid, DocumentType> documentIds) {
        return performGroupedDocumentOperation(documentIds, RESTORE);
    }

    @Op
    @NotTransacted
    public static Map<Guid, DocumentValidationResult> updateDocuments(
            @Arg("documents") final List<AbstractDocument> documents) {
        // The caller sends whole documents, so nothing is loaded. A repeated id in the list keeps
        // only the last result in the returned map.
        return performGroupedDocumentOperation(documents, UPDATE);
    }

    private static Map<Guid, DocumentValidationResult> performGroupedDocumentOperation(List<AbstractDocument> documents,
                                                                                       Function<AbstractDocument<?>, DocumentValidationResult> operation) {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertNotInsideContextAndReadonlyContext();

        // Read once from the calling thread's validation context and handed to every per-document
        // store session.
        final boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();

        Map<Guid, DocumentValidationResult> validationResult = new HashMap<Guid, DocumentValidationResult>();
        EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);

        // Documents are handled in list order. An empty list returns an empty map.
        for (final AbstractDocument document : documents) {
            DocumentValidationResult result = doGroupedDocumentOperation(document, entityManager, enableWarnings, operation);
            validationResult.put(document.getId(), result);
        }
        return validationResult;
    }

    public static Map<Guid, DocumentValidationResult> performGroupedDocumentOperation(Map<Guid, DocumentType> documentIds,
                                                                                      Function<AbstractDocument<?>, DocumentValidationResult> operation) {
        RestoExecutor executor = RestoServiceLocator.get(RestoExecutor.class);
        executor.assertNotInsideContextAndReadonlyContext();

        final boolean enableWarnings = ServiceMethodCaller.getValidationContext().isEnableWarnings();

        Map<Guid, DocumentValidationResult> validationResult = new HashMap<Guid, DocumentValidationResult>();

        final EntityManager entityManager = RestoServiceLocator.get(EntityManager.class);
        final RestoProperties restoProperties = RestoServiceLocator.get(RestoProperties.class);

        for (Map.Entry<Guid, DocumentType> item : documentIds.entrySet()) {
            final Guid documentId = item.getKey();
            final Class<? extends AbstractDocument<?>> documentClass = item.getValue().getDocumentClass();

            final AbstractDocument<?> document;
            // Menu change documents are read through the memory entity manager's cache when the
            // days offset property is zero or more. For example, an offset of 0 takes this branch
            // and -1 falls back to getStrict.
            if (documentClass.equals(TreeMenuChangeDocument.class) && restoProperties.getMenuChangeDocumentLoadDaysOffset() >= 0)
            {
                // The cached lookup runs in its own transaction, and a null result throws
                // RestoException. Loading happens outside doGroupedDocumentOperation, so a missing
                // document ends the whole batch instead of becoming a per-document result.
                document = entityManager.callTransacted(() -> {
                    AbstractDocument<?> loadedDocument =
                            ((AbstractMemoryEntityManager) entityManager).getOrLoadCachedEntity(documentClass, documentId);

                    if (loadedDocument == null)
                        throw RestoException.format("Cannot find entity of class %s with id %s", documentClass.getSimpleName(), documentId);
                    return loadedDocument;
                });
            }
            else document = entityManager.getStrict(documentClass, documentId);

            DocumentValidationResult result = doGroupedDocumentOperation(document, entityManager, enableWarnings, operation);
            // The key is the loaded document's id, not the map key directly.
            validationResult.put(document.getId(), result);
        }
        return validationResult;
    }

    private static DocumentValidationResult doGroupedDocumentOperation(final AbstractDocument document, final EntityManager entityManager,
                                                                       final boolean enableWarnings,
                                                                       final Function<AbstractDocument<?>, DocumentValidationResult> operation) {
        // A one-element array lets the nested lambdas hand back the result, since captured locals
        // must be effectively final.
        final DocumentValidationResult[] result = {null};
        final Guid documentId = document.getId();

        // A new transaction per document means the rollbacks below undo only this document's
        // changes.
        entityManager.runWithNewTransaction(() -> {
            try {
                StoreSessionTemplate
                        .create()
                        .enablePermissions()
                        .setEnableWarnings(enableWarnings)
                        .exec(() -> {
                            result[0] = operation.apply(document);
                            // A null from the operation counts as success: a result built from the
                            // document number with true.
                            if (result[0] == null)
                                result[0] = new DocumentValidationResult(document.getDocumentNumber(), true);
                        });
            } catch (NegativeStoreBalanceException | CostPriceItemValidationException e) {
                result[0] = new DocumentValidationResult(document.getDocumentNumber(), e);
                entityManager.rollbackCurrentTransaction();
            } catch (TimeTableIntersectionException e) {
                // Timetable intersections are logged only at debug level, but they still roll back
                // and carry the exception to the caller.
                String logMessage = String.format("Time table intersection while processing document №%s (id: %s)", document.getDocumentNumber(), documentId);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(logMessage, e);
                }
                result[0] = new DocumentValidationResult(document.getDocumentNumber(), e);
                entityManager.rollbackCurrentTransaction();
            } catch (DisplayableException e) {
                // Displayable errors are logged at warn and passed through with their own
                // exception.
                String logMessage = String.format("An error occurred while processing document №%s (id: %s)", document.getDocumentNumber(), documentId);
                LOG.warn(logMessage, e);
                result[0] = new DocumentValidationResult(document.getDocumentNumber(), e);
                entityManager.rollbackCurrentTransaction();
            } catch (RuntimeException e) {
                // Any other runtime failure is logged with its stack trace, but the caller gets
                // only the localized unknown-error message, not the exception. Checked exceptions
                // and Errors are not caught here.
                String logMessage = String.format("Unknown error occurred while processing document №%s (id: %s)", document.getDocumentNumber(), documentId);
                LOG.warn(logMessage, e);
                result[0] = new DocumentValidationResult(document.getDocumentNumber(), LocalizationUtil.getMessage(RestoServerErrors.Error_unknown));
                entityManager.rollbackCurrentTransaction();
            }
        });
        // Every catch branch and the success path assign the slot, so it holds a result whenever
        // the transaction body has run.
        return result[0];
    }
}
