package resto.web;

import org.jetbrains.annotations.NotNull;

/** A request refused as a whole, e.g. while the server is starting; carries the HTTP status to answer with. */
public class ServiceUnavailableException extends Exception {
    private final int status;

    public ServiceUnavailableException(int status, @NotNull String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
