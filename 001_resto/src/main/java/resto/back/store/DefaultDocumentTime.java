/*
 * Pairs a time of day with a DocumentTimeType as a value object, with equality and hashing over
 * both fields. The time starts at DayTime.ZERO and is returned as a Joda LocalTime, or as null if
 * it was set to null.
 */
package resto.back.store;

import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalTime;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.utils.DayTime;

@DataClassEntityField
public class DefaultDocumentTime {
    private DayTime documentTime = DayTime.ZERO;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private DocumentTimeType timeType;

    /**
     * timeType stays null after this constructor, and no setter exists to fill it later.
     */
    @ConstructorWithoutArgs
    public DefaultDocumentTime() {
    }

    /**
     * Stores documentTime as given, so passing null replaces the zero default and makes
     * getDefaultDocumentTime return null.
     */
    public DefaultDocumentTime(DayTime documentTime, @org.jetbrains.annotations.NotNull DocumentTimeType timeType) {
        this.documentTime = documentTime;
        this.timeType = timeType;
    }

    public @Nullable LocalTime getDefaultDocumentTime() {
        return documentTime == null ? null : documentTime.toLocalTime();
    }

    public void setDefaultDocumentTime(DayTime documentTime) {
        this.documentTime = documentTime;
    }

    public @org.jetbrains.annotations.NotNull DocumentTimeType getTimeType() {
        return timeType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        DefaultDocumentTime that = (DefaultDocumentTime) o;
        return Objects.equals(documentTime, that.documentTime) &&
                timeType == that.timeType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(documentTime, timeType);
    }
}
