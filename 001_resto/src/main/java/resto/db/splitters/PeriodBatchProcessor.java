package resto.db.splitters;

import java.time.LocalDate;

import org.jetbrains.annotations.NotNull;

/**
 * Processes the rows of one period of a {@link QuerySplitterByMonths}.
 */
@FunctionalInterface
public interface PeriodBatchProcessor {
    void processBatch(@NotNull LocalDate dateFromInclusive, @NotNull LocalDate dateToExclusive) throws Exception;
}
