/*
 * Adds the incoming-service columns to the service row it extends: employeePassToAccount, fromDate
 * and the automatic flag.
 */
package resto.back.documents.services;

import java.util.Date;

import resto.db.DataClass;
import resto.front.User;

/** The list row of an incoming service. */
@DataClass
public class IncomingServiceListRecord extends BaseServiceListRecord {
    private User employeePassToAccount;
    private Date fromDate;
    /**
     * Defaults to false until setAutomatic is called.
     */
    private boolean automatic;

    public IncomingServiceListRecord() {
    }

    public void setEmployeePassToAccount(User employeePassToAccount) {
        this.employeePassToAccount = employeePassToAccount;
    }

    /**
     * Stores the date as given; null is kept.
     */
    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }
}
