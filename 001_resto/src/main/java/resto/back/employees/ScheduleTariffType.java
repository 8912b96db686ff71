package resto.back.employees;

/** What the tariff of a kind of shift is paid for. */
public enum ScheduleTariffType {
    /** Each hour worked. */
    PER_HOUR
}
