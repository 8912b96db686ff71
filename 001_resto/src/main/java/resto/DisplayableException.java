package resto;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizationUtil;
import resto.localization.LocalizedMessages;

/**
 * An error meant to be shown to the user: a localized title, an optional body with details and
 * an optional error code. {@link #getMessage()} stays the technical text for the log;
 * {@link #getMessageOnly()} is what the client shows.
 */
public class DisplayableException extends RestoException implements WithMessageOnly {
    @NotNull
    private final String title;
    @Nullable
    private final String messageBody;
    @Nullable
    private final ErrorCode errorCode;

    public DisplayableException(@NotNull String message) {
        this(message, null);
    }

    public DisplayableException(@NotNull String message, @Nullable Throwable cause) {
        this(message, message, null, null, cause);
    }

    private DisplayableException(@NotNull String logMessage, @NotNull String title, @Nullable String messageBody,
                                 @Nullable ErrorCode errorCode, @Nullable Throwable cause) {
        super(logMessage, cause);
        this.title = title;
        this.messageBody = messageBody;
        this.errorCode = errorCode;
    }

    /** An error whose text is the localized message for {@code key}. */
    @NotNull
    public static DisplayableException error(@NotNull LocalizedMessages key, Object... args) {
        return new DisplayableException(LocalizationUtil.getMessage(key, args));
    }

    /** Starts an error titled with the localized message for {@code key}; finish it with the builder. */
    @NotNull
    public static Builder message(@NotNull LocalizedMessages key, Object... args) {
        return new Builder(LocalizationUtil.getMessage(key, args));
    }

    @NotNull
    public static DisplayableException build(@Nullable Throwable cause, @Nullable ErrorCode errorCode,
                                             @Nullable String messageBody, @NotNull LocalizedMessages title) {
        String text = LocalizationUtil.getMessage(title);
        return new DisplayableException(text, text, messageBody, errorCode, cause);
    }

    /**
     * If a DisplayableException lies in the cause chain of {@code e}, an exception that shows its
     * text while keeping {@code e} as the cause; otherwise {@code e} itself.
     */
    @NotNull
    public static Throwable wrapDisplayableCauseIfPresent(@NotNull Throwable e) {
        DisplayableException displayable = getCauseOfType(e, DisplayableException.class);
        if (displayable == null || displayable == e) {
            return e;
        }
        return new DisplayableException(displayable.getMessage(), displayable.title, displayable.messageBody,
                displayable.errorCode, e);
    }

    @Override
    public String getMessageOnly() {
        return messageBody == null ? title : title + "\n" + messageBody;
    }

    public static final class Builder {
        @NotNull
        private final String title;
        @Nullable
        private String messageBody;

        private Builder(@NotNull String title) {
            this.title = title;
        }

        @NotNull
        public Builder messageBody(@Nullable String messageBody) {
            this.messageBody = messageBody;
            return this;
        }

        /** Finishes the error with a technical text for the log. */
        @NotNull
        public DisplayableException format(@NotNull String format, Object... args) {
            return new DisplayableException(formatMessage(format, args), title, messageBody, null, null);
        }

        @NotNull
        public DisplayableException cause(@Nullable Throwable cause) {
            return new DisplayableException(title, title, messageBody, null, cause);
        }
    }
}
