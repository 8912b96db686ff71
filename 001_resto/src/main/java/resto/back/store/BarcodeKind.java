package resto.back.store;

import resto.db.DataClassEntityField;

/**
 * Тип баркода номенклатурной позиции
 *
 */
@DataClassEntityField
public enum BarcodeKind {
    /** Неизвестный тип */
    UNKNOWN,
    /** глобальный код товара */
    GTIN,
    /** внутренний код */
    NTIN
}
