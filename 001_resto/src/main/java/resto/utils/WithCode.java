package resto.utils;

import org.jetbrains.annotations.Nullable;

/**
 * An object with a user-given code, such as an account or a payment type.
 */
public interface WithCode {

    @Nullable
    String getCode();
}
