/*
 * Holds the list-view row of a service document, adding invoice, supplier, revenue account,
 * department and document number and date to the accounting row it extends. The row is built empty
 * and filled only through its setters, each of which stores the value as given with no check, so a
 * value not set stays null.
 */
package resto.back.documents.services;

import java.util.Date;

import resto.back.accounting.Account;
import resto.back.documents.AccountingDocumentListRecord;
import resto.chain.corporation.DepartmentEntity;
import resto.db.DataClass;
import resto.front.User;

/** The list row of a service document. */
@DataClass
public class BaseServiceListRecord extends AccountingDocumentListRecord {
    private String invoice;
    private Account revenueAccount;
    private User supplier;
    private String invoiceIncomingNumber;
    private String docNumber;
    private Date docDate;
    private DepartmentEntity department;

    /**
     * The public no-argument constructor gives an empty row for the setters to fill.
     */
    public BaseServiceListRecord() {
    }

    /**
     * Stores the invoice text as given; null is kept.
     */
    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setRevenueAccount(Account revenueAccount) {
        this.revenueAccount = revenueAccount;
    }

    public void setSupplier(User supplier) {
        this.supplier = supplier;
    }

    public void setInvoiceIncomingNumber(String invoiceIncomingNumber) {
        this.invoiceIncomingNumber = invoiceIncomingNumber;
    }

    public void setDocNumber(String docNumber) {
        this.docNumber = docNumber;
    }

    public void setDocDate(Date docDate) {
        this.docDate = docDate;
    }

    /**
     * Stores the department reference as given; null leaves the row with no department.
     */
    public void setDepartment(DepartmentEntity department) {
        this.department = department;
    }
}
