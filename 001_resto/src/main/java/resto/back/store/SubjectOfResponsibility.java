package resto.back.store;

import java.util.Set;

import resto.front.User;

/** Something users can be made responsible for, such as an account or a role. */
public interface SubjectOfResponsibility {
    Set<User> getResponsibleUsers();

    void addResponsibleUser(User user);
}
