package resto.db;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

import resto.localization.LocalizedMessages;

/**
 * A text that may come from a message resource: a predefined entity gets its name from a resource
 * in the server's language, and keeps the resource so the text can be localized again. A text the
 * user sets replaces it and is no longer tied to the resource.
 */
@DataClassEntityField
public class LocalizableValue {
    @Nullable
    private String customValue;
    /** The resource the value was created from. */
    @Nullable
    private LocalizedMessages defaultResourceId;
    /** The resource the current text comes from; null once the user has changed it. */
    @Nullable
    private LocalizedMessages currentResourceId;

    @ConstructorWithoutArgs
    protected LocalizableValue() {
    }

    public LocalizableValue(@Nullable String customValue) {
        this.customValue = customValue;
    }

    public LocalizableValue(@Nullable LocalizedMessages resourceId) {
        this.defaultResourceId = resourceId;
        this.currentResourceId = resourceId;
        this.customValue = resourceId == null ? null : resourceId.getMessage();
    }

    @Nullable
    public String getValue() {
        return customValue;
    }

    @Nullable
    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue(@Nullable String customValue) {
        if (!Objects.equals(this.customValue, customValue)) {
            this.customValue = customValue;
            this.currentResourceId = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalizableValue)) {
            return false;
        }
        LocalizableValue that = (LocalizableValue) o;
        return Objects.equals(customValue, that.customValue) && defaultResourceId == that.defaultResourceId
                && currentResourceId == that.currentResourceId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(customValue, defaultResourceId, currentResourceId);
    }

    @Override
    public String toString() {
        return String.valueOf(customValue);
    }
}
