package resto.back.reports.olap;

/** The OLAP reports whose stored settings replication adapters touch. */
public enum OlapReports {
    /** Accounting transactions ("Проводки"). */
    TRANSACTIONS
}
