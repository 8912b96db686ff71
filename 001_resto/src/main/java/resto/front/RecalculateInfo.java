/*
 * Record of one cash-rest recalculation: the real, prior and final cash rests, the author,
 * authorization data, a creation timestamp and a growing list of penalized users. The public
 * constructor fills every field and stamps date with the current time. Penalty users are added
 * only afterwards, through addPenaltyUsers.
 */
package resto.front;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;
import resto.front.card.AuthData;

@DataClass
public class RecalculateInfo {

    private BigDecimal realCashRest;
    private BigDecimal priorCashRest;
    private BigDecimal finalCashRest;
    private Date date;
    private User author;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<AuthData> auths;
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<User> penaltyUsers;

    /**
     * Creates only the empty penalty list, and every other field keeps its Java default.
     */
    protected RecalculateInfo() {
        this.penaltyUsers = new LinkedList<>();
    }

    public RecalculateInfo(User author, @org.jetbrains.annotations.NotNull List<AuthData> auths, BigDecimal realCashRest, BigDecimal priorCashRest, BigDecimal finalCashRest)  {
        this.penaltyUsers = new LinkedList<>();
        this.date = new Date();
        this.realCashRest = realCashRest;
        this.finalCashRest = finalCashRest;
        this.priorCashRest = priorCashRest;
        this.author = author;
        this.auths = auths;
    }

    public BigDecimal getRealCashRest() {
        return realCashRest;
    }

    public BigDecimal getPriorCashRest() {
        return priorCashRest;
    }

    public BigDecimal getFinalCashRest() {
        return finalCashRest;
    }

    public Date getDate() {
        return date;
    }

    public User getAuthor() {
        return author;
    }

    @org.jetbrains.annotations.NotNull
    public List<AuthData> getAuths() {
        return auths;
    }

    public void addPenaltyUsers(Collection<User> users) {
        // Appends all given users to the LinkedList in the collection's iteration order and keeps
        // duplicates. getPenaltyUsers returns this same live list.
        this.penaltyUsers.addAll(users);
    }

    @org.jetbrains.annotations.NotNull
    public List<User> getPenaltyUsers() {
        return penaltyUsers;
    }
}
