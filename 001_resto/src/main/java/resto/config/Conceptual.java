package resto.config;

import org.jetbrains.annotations.Nullable;

/** Something that can be limited to one restaurant {@link Conception} (null: to none). */
public interface Conceptual {
    @Nullable
    Conception getConception();

    void setConception(@Nullable Conception conception);
}
