package resto.caller;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static method of a {@link resto.rpc.RemoteService} class as a remotely callable operation. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Op {
    /** The answer carries no entities update (the caller does not need the changes it made). */
    boolean dontSendEntityUpdates() default false;

    /** Wait for the changes to reach the database before answering (writes are synchronous here). */
    boolean waitFlush() default true;
}
