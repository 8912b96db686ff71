package resto.db.splitters;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/**
 * Processes the documents of one batch of a {@link QuerySplitterByDocuments}.
 */
@FunctionalInterface
public interface DocumentBatchProcessor {
    void processBatch(@NotNull Collection<Guid> documentIds) throws Exception;
}
