/*
 * Captures a menu change document's id, number, period and schedule once, in the constructor,
 * while the item map starts empty. Callers fill that map through getItems, which hands out the
 * field itself. The static helper spreads each document item over its departments, so an item in
 * three departments yields three keys that all point to the same item.
 */
package resto.chain.menu.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.chain.corporation.DepartmentEntity;
import resto.chain.menu.TreeMenuChangeDocument;
import resto.chain.menu.TreeMenuChangeDocumentItem;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.utils.time.PeriodScheduleInfo;

/** The prices one menu change document sets, by key, with the document's identity and period. */
@DataClass
public class PriceListDto {
    private Guid documentId;
    private String documentNumber;
    private Date dateFrom;
    private Date dateTo;
    @Nullable
    private PeriodScheduleInfo schedule;
    @NotNull
    private Map<PriceListItemKeyDto, PriceListItemDto> items = new LinkedHashMap<>();

    /**
     * Used for reflective creation: all fields stay null apart from the empty item map.
     */
    @ConstructorWithoutArgs
    protected PriceListDto() {
    }

    public PriceListDto(@NotNull TreeMenuChangeDocument document) {
        this.documentId = document.getId();
        this.documentNumber = document.getDocumentNumber();
        this.dateFrom = document.getDateFrom();
        this.dateTo = document.getDateTo();
        this.schedule = document.getSchedule();
    }

    /** The document's items by the key of each of their departments (a scheduled document's keys carry its id). */
    @NotNull
    public static Map<PriceListItemKeyDto, TreeMenuChangeDocumentItem> itemsToPriceListItemKeyDtosMap(@NotNull TreeMenuChangeDocument document) {
        // Unscheduled documents give a null id here, so their keys for the same department,
        // product and size are equal across documents. Scheduled documents give keys that differ
        // per document.
        Guid scheduledDocumentId = document.getSchedule() == null ? null : document.getId();
        Map<PriceListItemKeyDto, TreeMenuChangeDocumentItem> result = new HashMap<>();
        for (TreeMenuChangeDocumentItem item : document.getItems()) {
            for (DepartmentEntity department : item.getDepartments()) {
                // If two items share a product, size and department, the later one replaces the
                // earlier in this HashMap. The map's iteration order is unspecified.
                result.put(new PriceListItemKeyDto(department.getId(), item.getProduct().getId(),
                        item.getProductSize() == null ? null : item.getProductSize().getId(), scheduledDocumentId), item);
            }
        }
        return result;
    }

    @NotNull
    public Map<PriceListItemKeyDto, PriceListItemDto> getItems() {
        // Returns the live map, not a copy, so additions change this DTO.
        return items;
    }
}
