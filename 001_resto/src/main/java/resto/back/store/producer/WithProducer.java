package resto.back.store.producer;

import org.jetbrains.annotations.Nullable;

import resto.front.User;

/** A line that records who produced its goods. */
public interface WithProducer {
    @Nullable
    User getProducer();

    void setProducer(@Nullable User producer);
}
