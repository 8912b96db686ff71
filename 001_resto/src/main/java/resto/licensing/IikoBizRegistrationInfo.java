package resto.licensing;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClass;

/** The account a restaurant registered with the outside CRM service, from which its user is created. */
@DataClass
public class IikoBizRegistrationInfo {
    @Nullable
    private String userName;
    @Nullable
    private String userEmail;
    @Nullable
    private String phone;
    @Nullable
    private String password;

    protected IikoBizRegistrationInfo() {
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public String getUserEmail() {
        return userEmail;
    }

    @Nullable
    public String getPhone() {
        return phone;
    }

    @Nullable
    public String getPassword() {
        return password;
    }
}
