package resto.db;

/**
 * A callback that processes a value (a result set, a connection, a context) and may fail with any
 * exception; the code that calls it decides how failures are passed on.
 */
@FunctionalInterface
public interface ResultProcessor<T> {
    void process(T value) throws Exception;
}
