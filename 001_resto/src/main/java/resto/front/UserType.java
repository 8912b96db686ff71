package resto.front;

/** The kinds of counterpart a {@link User} can be (one user may be several). */
public enum UserType {
    EMPLOYEE,
    SUPPLIER,
    CLIENT
}
