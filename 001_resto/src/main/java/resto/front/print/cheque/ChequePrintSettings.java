package resto.front.print.cheque;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import resto.DisplayableException;
import resto.localization.generated.RestoServerErrors;

/**
 * The text templates printed at the top and bottom of bills and reports. A template may name the
 * restaurant's requisites as {@code ${Field}}; the front fills them in when it prints.
 */
public class ChequePrintSettings {
    /** The fields the front fills in (see CafeSetup's company and legal getters). */
    private static final List<String> FIELDS = List.of("CompanyName", "LegalName", "LegalAddress", "TaxId");
    /** A field reference, or a "${" left open. */
    private static final Pattern FIELD = Pattern.compile("\\$\\{([^}]*)(}|$)");

    private String billHeader;
    private String billFooter;
    private String reportHeader;

    protected ChequePrintSettings() {
    }

    public ChequePrintSettings(String billHeader, String billFooter, String reportHeader) {
        this.billHeader = billHeader;
        this.billFooter = billFooter;
        this.reportHeader = reportHeader;
    }

    /**
     * @throws DisplayableException if a template names a field the front can't fill in, or leaves
     *                              a "${" unclosed
     */
    public void validateHeaderAndFooter() {
        for (String template : new String[]{billHeader, billFooter, reportHeader}) {
            if (template == null) {
                continue;
            }
            Matcher matcher = FIELD.matcher(template);
            while (matcher.find()) {
                if (matcher.group(2).isEmpty() || !FIELDS.contains(matcher.group(1))) {
                    throw DisplayableException.error(RestoServerErrors.ChequePrintSettings_unknown_field,
                            matcher.group(), String.join(", ", FIELDS));
                }
            }
        }
    }
}
