/*
 * Collects the results of closing a cash session: the close date, the close parameters, the book
 * cash amount and penalty or bonus transactions added afterwards. The cash getters delegate to
 * SessionCloseParameters, and getCorrectionAmount combines them with the book cash.
 */
package resto.front.cashops;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;

import resto.back.employees.CounteragentTransaction;
import resto.db.DataClass;
import resto.utils.DateUtils;

@DataClass
public class SessionCloseInfo {

    private SessionCloseParameters closeParameters;

    private BigDecimal bookCash = null;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final List<CounteragentTransaction> penaltyOrBonuses = new ArrayList<>();

    private Date date;

    protected SessionCloseInfo() {
    }

    public SessionCloseInfo(Date date, SessionCloseParameters  closeParameters, BigDecimal bookCash) {
         this.date = DateUtils.copyDate(date);
         this.closeParameters = closeParameters;
         this.bookCash = bookCash;
    }

    public Date getDate() {
        return date;
    }

    public BigDecimal getBookCash() {
        return bookCash;
    }

    public SessionCloseParameters getCloseParameters() {
        return closeParameters;
    }

    public BigDecimal getCashTaking() {
        return closeParameters.getCashTaking();
    }

    public BigDecimal getCashRest() {
        return closeParameters.getCashRest();
    }

    public @org.jetbrains.annotations.NotNull List<CounteragentTransaction> getPenaltyOrBonuses() {
        return penaltyOrBonuses;
    }

    /**
     * Appends to the existing list without checking for duplicates, so a transaction passed twice
     * appears twice.
     */
    public void addPenaltyOrBonuses(List<? extends CounteragentTransaction> newPenaltyOrBonuses) {
        penaltyOrBonuses.addAll(newPenaltyOrBonuses);
    }

    /**
     * Computes cash rest minus (book cash minus cash taking), so both bookCash and closeParameters
     * must be non-null here. Example: book 1000, taking 300, rest 650 gives 650 - 700 = -50.
     */
    public BigDecimal getCorrectionAmount() {
        return getCashRest().subtract(bookCash.subtract(getCashTaking()));
    }

    public BigDecimal getPriorCashRest() {
        return closeParameters.getCashRestPrior();
    }

    /**
     * Prefers the auth info text, then the logged user's name. It returns "?" when closeParameters
     * is null or when it holds neither auth nor user.
     */
    public String getCashierName(){
        if(closeParameters != null){
            if(closeParameters.getAuth() != null)
                return closeParameters.getAuth().getInfoText();
            else if(closeParameters.getLoggedUser() != null)
                return closeParameters.getLoggedUser().getName();
        }
        return "?";
    }
}
