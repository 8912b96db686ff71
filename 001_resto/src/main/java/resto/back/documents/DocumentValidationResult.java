/*
 * Carries a document number with either a valid flag or an error message. Each public constructor
 * sets only one of the two, so valid stays false whenever a message is given, including one taken
 * from a throwable.
 */
package resto.back.documents;

import org.jetbrains.annotations.Nullable;

import resto.WithMessageOnly;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;

/** How an operation on one document of a group went. */
@DataClass
public class DocumentValidationResult {
    private String documentNumber;
    private boolean valid;
    /** The error for the user; null when valid. */
    @DefaultNull
    @Nullable
    private String errorMessage;

    /**
     * Leaves valid false and both strings null.
     */
    @ConstructorWithoutArgs
    protected DocumentValidationResult() {
    }

    public DocumentValidationResult(String documentNumber, boolean valid) {
        this.documentNumber = documentNumber;
        this.valid = valid;
    }

    public DocumentValidationResult(String documentNumber, @Nullable String errorMessage) {
        this.documentNumber = documentNumber;
        this.errorMessage = errorMessage;
    }

    /**
     * The message comes from WithMessageOnly.getFrom, and the result stays invalid.
     */
    public DocumentValidationResult(String documentNumber, Throwable error) {
        this(documentNumber, WithMessageOnly.getFrom(error));
    }

    public boolean isValid() {
        return valid;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }
}
