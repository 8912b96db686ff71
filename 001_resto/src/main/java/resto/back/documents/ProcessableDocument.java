package resto.back.documents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.accounting.dao.TransactionsDao;
import resto.back.documents.numbering.DocumentNumberManager;
import resto.back.store.AbstractProductWithUnitDocumentItem;
import resto.back.store.Store;
import resto.caller.TerminalSessionImpl;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.AbstractMemoryEntityManager;
import resto.db.Entity;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.front.User;
import resto.utils.DateUtils;
import resto.validate.SimpleValidationInfo;
import resto.validate.ValidationInfoUtils;

/**
 * A document that is posted when processed: processing makes its transactions (or other
 * records), unprocessing removes them. Saving a processed document again reposts only the items
 * that changed when the document allows it (see {@link #isPartialReprocessingSupported}).
 */
@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class ProcessableDocument<I extends DocumentItem> extends AbstractDocument<I> {

    protected ProcessableDocument() {
    }

    protected ProcessableDocument(@NotNull String documentNumber, @NotNull Date dateIncoming) {
        this(Guid.next(), documentNumber, dateIncoming);
    }

    protected ProcessableDocument(@NotNull Guid id, @NotNull String documentNumber, @NotNull Date dateIncoming) {
        super(id, documentNumber, dateIncoming);
    }

    /** Saves the document with the status, posting or unposting it as the change of status asks. */
    public void saveWithStatus(@NotNull DocumentStatus newStatus) {
        saveWithStatus(newStatus, false, TerminalSessionImpl.getUserSafe());
    }

    /** Saves the document processed, dated and stamped as given (by the system when the user is null). */
    public void saveAndProcess(@Nullable User user, @NotNull Date dateIncoming) {
        this.dateIncoming = DateUtils.copyDateNotNull(dateIncoming);
        saveWithStatus(DocumentStatus.PROCESSED, false, user);
    }

    /**
     * The save: validation, posting by the change from the stored status to the new one (a full
     * repost when forced), the new status and stamps, then the document itself.
     */
    @SuppressWarnings("unchecked")
    void saveWithStatus(@NotNull DocumentStatus newStatus, boolean forceReprocessing, @Nullable User user) {
        ProcessableDocument<I> stored = (ProcessableDocument<I>) RestoServiceLocator.get(AbstractMemoryEntityManager.class)
                .getOrLoadCachedEntity(getClass(), getId());
        ProcessableDocument<I> old = stored == this ? null : stored;
        boolean wasProcessed = stored != null && stored.getStatus() == DocumentStatus.PROCESSED;
        boolean processed = newStatus == DocumentStatus.PROCESSED;
        updating();
        if (newStatus != DocumentStatus.DELETED) {
            SimpleValidationInfo info = new SimpleValidationInfo();
            validate(info);
            if (processed) {
                if (vetoProcessing()) {
                    throw RestoException.format("%s cannot be processed: it lacks data processing needs", this);
                }
                for (I item : getItems()) {
                    if (item instanceof AbstractProductWithUnitDocumentItem) {
                        ((AbstractProductWithUnitDocumentItem) item).validateBeforeProcessing(info);
                    }
                }
            }
            ValidationInfoUtils.assertNoErrors(info);
        }
        if (wasProcessed && processed) {
            if (!forceReprocessing && old != null && isPartialReprocessingSupported(old)) {
                doReprocess(old);
            } else {
                doUndoProcess();
                doProcess();
            }
        } else if (wasProcessed) {
            doUndoProcess();
        } else if (processed) {
            doProcess();
        }
        status = newStatus;
        stampModified(user);
        processSaveOrUpdate();
        RestoServiceLocator.get(DocumentNumberManager.class).onDocumentSaved(this);
    }

    /** Writes the document: saves a new one, or updates the stored one with its state. */
    protected void processSaveOrUpdate() {
        mergeSaveOrUpdate();
    }

    /** Posts the whole document. */
    protected void doProcess() {
        doProcessPartially(getModifiableItems());
    }

    /** Posts the given items. */
    protected void doProcessPartially(Collection<I> itemsToProcess) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is not processed by items");
    }

    /** Removes what processing the whole document made. */
    protected void doUndoProcess() {
        removeDocumentAccountingTransactions();
    }

    /** Removes what processing the given items made. */
    protected void doUndoProcessPartially(Collection<I> itemsToUnprocess) {
        removeItemsAccountingTransactions(itemsToUnprocess);
    }

    /**
     * Reposts a processed document after a change, knowing the document as stored: by default the
     * items that are new, gone or not equivalent to their stored state.
     */
    @SuppressWarnings("unchecked")
    protected void doReprocess(ProcessableDocument oldDocument) {
        Map<Guid, I> oldItems = ((List<I>) oldDocument.getItems()).stream()
                .collect(Collectors.toMap(DocumentItem::getId, Function.identity()));
        List<I> toUndo = new ArrayList<>();
        List<I> toProcess = new ArrayList<>();
        Set<Guid> ids = new HashSet<>();
        for (I item : getItems()) {
            ids.add(item.getId());
            I oldItem = oldItems.get(item.getId());
            if (oldItem == null || !areItemsEquivalent((Entity) item, (Entity) oldItem)) {
                if (oldItem != null) {
                    toUndo.add(oldItem);
                }
                toProcess.add(item);
            }
        }
        oldItems.values().stream().filter(item -> !ids.contains(item.getId())).forEach(toUndo::add);
        if (!toUndo.isEmpty()) {
            doUndoProcessPartially(toUndo);
        }
        if (!toProcess.isEmpty()) {
            doProcessPartially(toProcess);
        }
    }

    /** Whether a change from the stored document may be reposted by {@link #doReprocess}. */
    protected boolean isPartialReprocessingSupported(ProcessableDocument<I> oldDocument) {
        return false;
    }

    /** Whether the fields of the document (items aside) are those of the stored one. */
    protected boolean areDocumentHeadersEqual(ProcessableDocument<I> oldDocument) {
        return Objects.equals(getDocumentNumber(), oldDocument.getDocumentNumber())
                && DateUtils.areEqual(getDateIncoming(), oldDocument.getDateIncoming());
    }

    /** Whether an item posts the same as its stored state; if not, it is reposted. */
    protected boolean areItemsEquivalent(I item, I oldItem) {
        return false;
    }

    @SuppressWarnings("unchecked")
    protected boolean areItemsEquivalent(Entity item, Entity oldItem) {
        return areItemsEquivalent((I) item, (I) oldItem);
    }

    /** Whether something the document lacks forbids processing it. */
    public boolean vetoProcessing() {
        return false;
    }

    /**
     * Checks made when a user saves the document (not when the system does), given the stored
     * document; by default {@link #validateOnUserSave}.
     */
    public void onBeforeUserSave(@Nullable AbstractDocument oldDocument, @Nullable DocumentStatus newStatus) {
        validateOnUserSave(newStatus);
    }

    public void validateOnUserSave(@Nullable DocumentStatus newStatus) {
    }

    /** The stores the document moves goods in. */
    @NotNull
    public Set<Store> getAllStores() {
        return new HashSet<>();
    }

    /** The departments of the stores of the document. */
    @Nullable
    @Override
    public Set<DepartmentEntity> getDepartments() {
        return getAllStores().stream().map(Store::getDepartment).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    protected void removeDocumentAccountingTransactions() {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        em.deleteAll(RestoServiceLocator.get(TransactionsDao.class).getByDocumentId(getId()));
    }

    protected void removeItemsAccountingTransactions(Collection<? extends DocumentItem> items) {
        EntityManager em = RestoServiceLocator.get(EntityManager.class);
        TransactionsDao dao = RestoServiceLocator.get(TransactionsDao.class);
        for (DocumentItem item : items) {
            em.deleteAll(dao.getByDocumentAndItemIds(getId(), item.getId()));
        }
    }
}
