package resto.watchdog;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The outcome of one watchdog check: {@link #SUCCESS}, or a problem with its severity and text. */
public class CheckResult {
    public static final CheckResult SUCCESS = new CheckResult(null, null);

    @Nullable
    private final ProblemSeverity severity;
    @Nullable
    private final String description;
    @Nullable
    private String checkerId;

    public CheckResult(@Nullable ProblemSeverity severity, @Nullable String description) {
        this.severity = severity;
        this.description = description;
    }

    /** Null for success. */
    @Nullable
    public ProblemSeverity getSeverity() {
        return severity;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    /** The checker that found the problem; the shared {@link #SUCCESS} keeps none. */
    public void setCheckerId(@NotNull String checkerId) {
        if (this != SUCCESS) {
            this.checkerId = checkerId;
        }
    }

    /** Results are equal when they tell the same problem, whichever checker found it. */
    @Override
    public boolean equals(Object o) {
        return o instanceof CheckResult && severity == ((CheckResult) o).severity
                && Objects.equals(description, ((CheckResult) o).description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(severity, description);
    }

    @Override
    public String toString() {
        return severity == null ? "SUCCESS" : String.format("%s: %s (%s)", severity, description, checkerId);
    }
}
