package resto.back.documents.numbering;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;

/**
 * Builds document numbers from the numbering template of the state's type and department: every
 * run of '#' stands for the counter, zero-padded to the run's length (a wider counter prints in
 * full); other characters are kept as they are.
 */
class DocumentNumberBuilder {
    private static final Pattern COUNTER = Pattern.compile("#+");

    @NotNull
    private final DocumentNumberingState state;
    @NotNull
    private final String template;

    DocumentNumberBuilder(@NotNull DocumentNumberingState state) {
        this.state = state;
        this.template = DocumentNumberManager.getTemplate(state.getDocumentType(), state.getDepartment());
    }

    /** The next number; the counter moves on. */
    @NotNull
    String buildNumber() {
        String number = format(state.getCurrentAutoIncrementValue());
        state.incrementValue();
        return number;
    }

    /** The next number, for the document. */
    @NotNull
    String buildNumber(@NotNull AbstractDocument<?> document) {
        return buildNumber();
    }

    /** The counter value the document's number was built from; 0 if the number does not fit the template. */
    int extractAutoIncrementFrom(@NotNull AbstractDocument<?> document) {
        String number = document.getDocumentNumber();
        if (number == null) {
            return 0;
        }
        StringBuilder regex = new StringBuilder();
        Matcher runs = COUNTER.matcher(template);
        int last = 0;
        while (runs.find()) {
            regex.append(Pattern.quote(template.substring(last, runs.start()))).append("(\\d+)");
            last = runs.end();
        }
        regex.append(Pattern.quote(template.substring(last)));
        Matcher matcher = Pattern.compile(regex.toString()).matcher(number);
        if (!matcher.matches() || matcher.groupCount() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @NotNull
    private String format(int value) {
        StringBuilder result = new StringBuilder();
        Matcher runs = COUNTER.matcher(template);
        int last = 0;
        while (runs.find()) {
            result.append(template, last, runs.start()).append(String.format("%0" + (runs.end() - runs.start()) + "d", value));
            last = runs.end();
        }
        return result.append(template.substring(last)).toString();
    }
}
