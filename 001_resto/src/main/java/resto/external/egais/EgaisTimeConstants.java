package resto.external.egais;

import java.time.LocalTime;

import org.jetbrains.annotations.NotNull;

/** Times of day the exchange with the alcohol accounting system keeps to unless settings say otherwise. */
public enum EgaisTimeConstants {
    /** When the daily update of documents stops, so that the night's exchange does not overlap it. */
    DEFAULT_STOP_UPDATING_TIME(LocalTime.of(23, 0));

    @NotNull
    private final LocalTime time;

    EgaisTimeConstants(@NotNull LocalTime time) {
        this.time = time;
    }

    @NotNull
    public LocalTime getTime() {
        return time;
    }
}
