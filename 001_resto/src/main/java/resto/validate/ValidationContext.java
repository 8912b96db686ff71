/*
 * Holds one call's validation settings, fixed at construction: whether warnings are checked at
 * all, and which warnings are suppressed.
 */
package resto.validate;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** How strictly a call validates: whether warnings are checked at all, and which are suppressed. */
public class ValidationContext {
    private final boolean enableWarnings;
    @NotNull
    private final Set<ValidationWarning> suppressWarnings;

    public ValidationContext(boolean enableWarnings, @NotNull Collection<ValidationWarning> suppressWarnings) {
        this.enableWarnings = enableWarnings;
        // EnumSet.copyOf throws on an empty plain collection because it cannot find the enum type,
        // hence the noneOf branch. The copy also keeps later changes to the caller's collection
        // out of this context.
        this.suppressWarnings = suppressWarnings.isEmpty()
                ? EnumSet.noneOf(ValidationWarning.class) : EnumSet.copyOf(suppressWarnings);
    }

    public boolean isEnableWarnings() {
        return enableWarnings;
    }

    @NotNull
    public Set<ValidationWarning> getSuppressWarnings() {
        return suppressWarnings;
    }
}
