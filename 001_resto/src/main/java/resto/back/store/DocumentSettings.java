/*
 * Holds a default time for each document type, along with two boolean flags. The constructor fills
 * an EnumMap with one DefaultDocumentTime for each of twelve document types. The getter returns
 * that same map, so callers edit it in place, and the setter swaps in whatever map it is given.
 * Equality checks the map and both flags, while the hash uses only the map.
 */
package resto.back.store;

import java.util.EnumMap;
import java.util.Map;

import javax.validation.constraints.NotNull;

import resto.back.documents.DocumentType;
import resto.chain.corporation.annotations.CleanOnRmsReg;
import resto.db.DataClassEntityField;
import resto.utils.DayTime;

@DataClassEntityField
public class DocumentSettings {

    @CleanOnRmsReg
    @NotNull
    @org.jetbrains.annotations.NotNull
    private Map<DocumentType, DefaultDocumentTime> defaultDocumentTimes;

    private boolean useBarcodesInDocuments;
    private boolean skipFirstInventoryStep;

    public DocumentSettings() {
        // An EnumMap keeps its keys in DocumentType declaration order and rejects null keys. Only
        // OUTGOING_INVOICE and INTERNAL_TRANSFER are seeded with CURRENT_TIME. Every other type
        // gets SPECIFIC_TIME with the DayTime shown beside it.
        defaultDocumentTimes = new EnumMap<DocumentType, DefaultDocumentTime>(DocumentType.class);
        defaultDocumentTimes.put(DocumentType.INCOMING_INVOICE, new DefaultDocumentTime(new DayTime(9, 00), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.INCOMING_RETURNED_INVOICE, new DefaultDocumentTime(new DayTime(9, 00), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.OUTGOING_INVOICE, new DefaultDocumentTime(new DayTime(23, 00), DocumentTimeType.CURRENT_TIME));
        defaultDocumentTimes.put(DocumentType.INTERNAL_TRANSFER, new DefaultDocumentTime(new DayTime(12, 00), DocumentTimeType.CURRENT_TIME));
        defaultDocumentTimes.put(DocumentType.PRODUCTION_DOCUMENT, new DefaultDocumentTime(new DayTime(11, 00), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.TRANSFORMATION_DOCUMENT, new DefaultDocumentTime(new DayTime(12, 00), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.DISASSEMBLE_DOCUMENT, new DefaultDocumentTime(new DayTime(12, 00), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.WRITEOFF_DOCUMENT, new DefaultDocumentTime(new DayTime(23, 00), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.SALES_DOCUMENT, new DefaultDocumentTime(new DayTime(23, 00), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.INCOMING_INVENTORY, new DefaultDocumentTime(new DayTime(23, 59), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.INCOMING_SERVICE, new DefaultDocumentTime(new DayTime(9,00), DocumentTimeType.SPECIFIC_TIME));
        defaultDocumentTimes.put(DocumentType.OUTGOING_SERVICE, new DefaultDocumentTime(new DayTime(23, 00), DocumentTimeType.SPECIFIC_TIME));
    }

    public Map<DocumentType, DefaultDocumentTime> getDefaultDocumentTimes() {
        return defaultDocumentTimes;
    }

    /**
     * Stores the reference as given, so later changes to the caller's map show up here. A null map
     * is tolerated by equals and hashCode, since both branch on null.
     */
    public void setDefaultDocumentTimes(Map<DocumentType, DefaultDocumentTime> defaultDocumentTimes) {
        this.defaultDocumentTimes = defaultDocumentTimes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DocumentSettings that = (DocumentSettings) o;

        if (useBarcodesInDocuments != that.useBarcodesInDocuments) return false;
        if (skipFirstInventoryStep != that.skipFirstInventoryStep) return false;
        // Map.equals compares entries, so a HashMap and an EnumMap holding the same pairs count as
        // equal.
        if (defaultDocumentTimes != null ? !defaultDocumentTimes.equals(that.defaultDocumentTimes) : that.defaultDocumentTimes != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Leaving the flags out still keeps the contract: equal objects have equal maps and so
        // equal hashes. Objects that differ only in a flag share a hash but are unequal.
        return defaultDocumentTimes != null ? defaultDocumentTimes.hashCode() : 0;
    }
}
