/*
 * Stops replication of sales documents and incoming returned invoices when isExportingOnChain
 * holds and any item carries local tax info. It collects up to fifty such items in item-number
 * order and builds two listings, a localized one for the user and a plain one for the log. It then
 * throws a DisplayableException naming the document type, number and date and the target
 * department. Every other document, and any document without such items, gets REPLICATE.
 */
package resto.back.documents.compatibility;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import resto.DisplayableException;
import resto.back.documents.DocumentItem;
import resto.back.store.AbstractOutgoingDocument;
import resto.back.store.IncomingReturnedInvoice;
import resto.back.store.ProductSizeDocumentItem;
import resto.back.store.SalesDocument;
import resto.back.store.WithLocalTaxInfo;
import resto.back.store.WithProduct;
import resto.brand.out.BrandInfo;
import resto.chain.corporation.DepartmentEntity;
import resto.localization.LocalizationUtil;
import resto.localization.generated.RestoServerErrors;
import resto.replication.ReplicationContext;
import resto.replication.processor.AbstractDataProcessor;
import resto.replication.processor.EntityReplicationAction;
import resto.utils.DateUtils;

/**
 * Данный процессор предназначен для предотвращения отправки документов с позициями, содержащими информацию о локальных налогах,
 * при репликации в сеть, версия которой не поддерживает работу с локальными налогами в документальной системе.
 */
public class LocalTaxDocumentItemFilter<TItem extends WithLocalTaxInfo & ProductSizeDocumentItem> extends AbstractDataProcessor<AbstractOutgoingDocument> {

    /**
     * Caps the listed items. For example, with 120 offending items only the first 50 in
     * NUM_COMPARATOR order are shown.
     */
    public static final int MAX_SHOWN_ITEMS = 50;

    public LocalTaxDocumentItemFilter() {
        super(AbstractOutgoingDocument.class);
    }

    @Override
    protected EntityReplicationAction processReplicatable(@NotNull AbstractOutgoingDocument doc,
                                                          @NotNull ReplicationContext replicationContext) {
        if (isExportingOnChain(replicationContext)
                && ((doc instanceof SalesDocument) || (doc instanceof IncomingReturnedInvoice))) {
            // The cast lets the stream use both WithLocalTaxInfo and ProductSizeDocumentItem
            // methods on each item, as the TItem bound requires.
            Collection<TItem> items = (Collection<TItem>) doc.getItems();
            // Filtering runs before sorting so only offending items are ordered, and limit runs
            // after sorting so the cap keeps the earliest numbers.
            List<TItem> notSupportedItems = items.stream()
                    .filter(WithLocalTaxInfo::hasAnyNotNullInfo)
                    .sorted(DocumentItem.NUM_COMPARATOR)
                    .limit(MAX_SHOWN_ITEMS)
                    .collect(Collectors.toList());
            // An empty list means no local tax info, so control falls through to REPLICATE.
            if (!notSupportedItems.isEmpty()) {
                // Each line reads "num) name(productNum)" with "(sizeShortName)" appended only
                // when a size is set. Joining with a leading newline starts the listing on its own
                // line, e.g. "\n3) Tea(12)".
                String notSupportedItemsLocalized = notSupportedItems.stream()
                        .map(i -> MessageFormat.format(
                                "{0}) {1}({2}){3}",
                                i.getNum(),
                                i.getProduct().getName(),
                                i.getProduct().getNum(),
                                i.getProductSize() != null ? String.format("(%s)", i.getProductSize().getShortName()) : "")
                        ).collect(Collectors.joining("\n", "\n", ""));

                // This log variant relies on toString of the product and size, and %d requires
                // getNum to be an integral value.
                String notSupportedItemsNotLocalized = notSupportedItems.stream()
                        .map(i -> String.format(
                                "%d) %s%s",
                                i.getNum(),
                                i.getProduct(),
                                i.getProductSize() != null ? String.format("(%s)", i.getProductSize()) : "")
                        ).collect(Collectors.joining("\n", "\n", ""));

                // The build fails here with NullPointerException if the target has no RMS
                // department, before any message text is built.
                DepartmentEntity department = Objects.requireNonNull(replicationContext.getSourceTargetPair().getTarget().getRmsDepartment());

                // Throwing rather than returning NOT_REPLICATE reports the document instead of
                // silently skipping it. The title, the localized body and the English log text are
                // built from the same document and department data.
                throw DisplayableException.message(RestoServerErrors.Replication_cant_send_DocumentWithLocalTaxInfo_title, BrandInfo.RMS, LocalizationUtil.getEnumName(doc.getType()))
                        .messageBody(LocalizationUtil.getMessage(RestoServerErrors.Replication_cant_send_DocumentWithLocalTaxInfo_text,
                                LocalizationUtil.getEnumName(doc.getType()),
                                doc.getDocumentNumber(),
                                DateUtils.DATE_FORMAT.format(doc.getDateIncoming()),
                                BrandInfo.RMS,
                                department.getName(),
                                department.getDepartmentId(),
                                notSupportedItemsLocalized)
                        )
                        .format("%s contains local taxes. Documents of this type with local taxes are not supported by RMS of old version. Document: %s, items with local taxes: %s",
                                doc.getClass().getSimpleName(),
                                doc,
                                notSupportedItemsNotLocalized
                        );
            }
        }
        return EntityReplicationAction.REPLICATE;
    }

    @Override
    public String getChangeId() {
        // A constant identifier, independent of the TItem type argument.
        return "LocalTaxDocumentItemFilter";
    }
}
