package resto.utils.time;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import resto.db.Guid;

/**
 * A copy of a period schedule's identity kept inside a document, so the document still names its
 * schedule after the schedule itself changes. Two infos are equal when they name the same schedule
 * under the same name.
 */
public final class PeriodScheduleInfo {

    /** What the info is taken from; the schedule entity implements it. */
    public interface Schedule {
        @NotNull
        Guid getId();

        @NotNull
        String getName();
    }

    private Guid id;
    private String name;

    /** For the XML converter. */
    private PeriodScheduleInfo() {
    }

    public PeriodScheduleInfo(@NotNull Schedule schedule) {
        this.id = schedule.getId();
        this.name = schedule.getName();
    }

    @NotNull
    public Guid getId() {
        return id;
    }

    /** The form used in messages: the schedule's name. */
    @NotNull
    public String formatShort() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PeriodScheduleInfo)) {
            return false;
        }
        PeriodScheduleInfo that = (PeriodScheduleInfo) o;
        return id.equals(that.id) && name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
