package resto.replication;

import resto.RestoException;

/** The restaurant server has no department yet (it has not been set up or registered). */
public class RmsHasNoDepartmentException extends RestoException {
    public RmsHasNoDepartmentException(String message) {
        super(message);
    }
}
