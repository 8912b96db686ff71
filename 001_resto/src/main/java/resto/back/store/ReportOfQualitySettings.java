/*
 * Keeps the certificate numbering and issuer fields as plain values, filled only by the
 * four-argument constructor.
 */
package resto.back.store;

/** What the quality certificates printed for sold goods carry. */
public class ReportOfQualitySettings {
    private int nextNumber;
    private String series;
    private String issuedBy;
    private String comment;

    /**
     * Leaves nextNumber at zero and the three strings null.
     */
    protected ReportOfQualitySettings() {
    }

    public ReportOfQualitySettings(int nextNumber, String series, String issuedBy, String comment) {
        this.nextNumber = nextNumber;
        this.series = series;
        this.issuedBy = issuedBy;
        this.comment = comment;
    }
}
