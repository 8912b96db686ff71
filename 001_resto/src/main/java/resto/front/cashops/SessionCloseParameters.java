/*
 * Holds the values entered when closing a cash session: cash taking, current and prior cash rest,
 * the authorization data and the logged-in user. The public constructor rejects any null argument,
 * and the getters return the stored values as they are.
 */
package resto.front.cashops;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.RestoException;
import resto.db.DataClass;
import resto.front.User;
import resto.front.card.AuthData;

@DataClass
public class SessionCloseParameters {
    private BigDecimal cashTaking;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal cashRest;

    private BigDecimal cashRestPrior;

    private AuthData auth;

    private User loggedUser;

    /**
     * Assigns nothing, so every field, cashRest included, starts null on this path.
     */
    protected SessionCloseParameters() {
    }

    /**
     * Checks the arguments in the order auth, cashTaking, cashRest, cashRestPrior, loggedUser. It
     * throws a RestoException naming the first null one before any field is assigned.
     */
    public SessionCloseParameters(BigDecimal cashTaking, @org.jetbrains.annotations.NotNull BigDecimal cashRest,
            BigDecimal cashRestPrior, AuthData auth, User loggedUser) {
        if (auth == null) {
            throw RestoException.format("Argument auth is null");

        }
        if (cashTaking == null) {
            throw RestoException.format("Argument cashTaking is null");
        }
        if (cashRest == null) {
            throw RestoException.format("Argument cashRest is null");
        }
        if (cashRestPrior == null) {
            throw RestoException.format("Argument cashRestPrior is null");
        }
        if (loggedUser == null) {
            throw RestoException.format("Argument loggedUser is null");
        }
        this.cashTaking = cashTaking;
        this.cashRest = cashRest;
        this.auth = auth;
        this.cashRestPrior = cashRestPrior;
        this.loggedUser = loggedUser;
    }

    public BigDecimal getCashTaking() {
        return cashTaking;
    }

    public @org.jetbrains.annotations.NotNull BigDecimal getCashRest() {
        return cashRest;
    }

    public AuthData getAuth() {
        return auth;
    }

    public BigDecimal getCashRestPrior() {
        return cashRestPrior;
    }

    public User getLoggedUser() {
        return loggedUser;
    }

}
