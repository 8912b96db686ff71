package resto.back.security;

/** The outcome of connecting a client, sent in the AUTH_RESULT header of a refused call. */
public enum ConnectionResult {
    SUCCESS,
    AUTH_FAILED,
    INCORRECT_BACK_VERSION,
    INCORRECT_SERVER_VERSION,
    TERMINAL_NOT_REGISTERED,
    WRONG_EDITION,
    INTERNAL_ERROR
}
