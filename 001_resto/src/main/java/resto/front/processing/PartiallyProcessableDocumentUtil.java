package resto.front.processing;

import org.jetbrains.annotations.NotNull;

import resto.validate.ValidationInfo;

/** What all documents made from the sales of cash sessions share. */
public final class PartiallyProcessableDocumentUtil {
    private PartiallyProcessableDocumentUtil() {
    }

    /** A document made automatically belongs to the session whose sales it holds. */
    public static void validate(@NotNull PartiallyProcessableDocument<?, ?> document, @NotNull ValidationInfo info) {
        if (document.isAutomatic() && document.getSessionId() == null) {
            info.error(String.format("Automatic document %s has no cash session", document));
        }
    }

    /** A copy made by a user is the user's own document: editable, not automatic, of no session. */
    @NotNull
    public static <D extends PartiallyProcessableDocument<?, ?>> D fillDocumentForDuplication(@NotNull D copy) {
        copy.setSessionId(null);
        copy.setAutomatic(false);
        copy.setEditable(true);
        return copy;
    }
}
