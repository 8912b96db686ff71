package resto.event;

import org.jetbrains.annotations.NotNull;

import resto.db.loaders.TimestampedEntityLoader;

/** Loads the events of one event class by their date. */
public class RestoEventLoader<T extends RestoEvent> extends TimestampedEntityLoader<T> {
    public RestoEventLoader(@NotNull Class<T> eventClass) {
        super(eventClass, RestoEvent.DATE, entity -> ((RestoEvent) entity).getDate(), true, false);
    }
}
