package resto.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The operation is called by front terminals. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VisibleForFront {
    ImpersonationMode impersonationMode();

    /** Called by the front through a generic path, so no direct use shows in its code. */
    boolean usedImplicitly() default false;

    /** Whether the front may call the operation on behalf of another user. */
    enum ImpersonationMode {
        ALLOWED
    }
}
