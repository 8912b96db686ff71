/*
 * Base for incoming service documents: it adds a department, an optional revenue account, a
 * contract number and a contract date to the incoming-document base. Processing walks every item
 * and calls createAllTransactions, which does nothing here and is filled in by subclasses. Those
 * build transactions and pass them to createTransaction, which skips zero sums, sets the
 * department and the invoices cash-flow category, then saves. Services involve no stores, so
 * getAllStores is empty. createRecord copies the document header into a list record whose concrete
 * type comes from getListRecord.
 */
package resto.back.store.services;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.MappedSuperclass;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.CashFlowCategory;
import resto.back.documents.DocumentStatus;
import resto.back.documents.services.BaseServiceListRecord;
import resto.back.store.AbstractIncomingDocument;
import resto.back.store.Store;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.core.RestoServiceLocator;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.EntityManager;
import resto.db.Guid;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.DateUtils;

@MappedSuperclass
@Access(AccessType.FIELD)
public abstract class BaseService<T extends ServiceItem> extends AbstractIncomingDocument<T> implements DepartmentableEntity{

    /**
     * These Property constants name the mapped fields by their string names, and each name must
     * match its field below.
     */
    public static final Property<DepartmentEntity> DEPARTMENT = new Property("department");
    public static final Property<Account> REVENUE_ACCOUNT = new Property("revenueAccount");
	public static final Property<String> DOC_NUMBER = new Property("docNumber");
	public static final Property<Date> CONTRACT_DATE = new Property("contractDate");

	@DefaultNull
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	protected DepartmentEntity department;

	@DefaultNull
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	protected Account revenueAccount;

	@DefaultNull
	private String docNumber;

	@DefaultNull
	@Nullable
	private Date contractDate;
	
	/**
	 * The no-argument constructor leaves department, revenueAccount, docNumber and contractDate
	 * all null.
	 */
	@ConstructorWithoutArgs
	protected BaseService(){
	}
	
    protected BaseService(@NotNull final Guid id,
                          @NotNull final String documentNumber,
						  @NotNull final Date dateIncoming, 
						  @Nullable final User supplier,
						  @Nullable final DepartmentEntity department,
						  @Nullable final Account revenueAccount) {
		super(dateIncoming, supplier, documentNumber);
        // The id is set after the super call because the incoming-document constructor takes no
        // id.
        this.setId(id);
		this.department = department;
		this.revenueAccount = revenueAccount;
	}
	
	@Override 
	public @NotNull Set<Store> getAllStores(){
		// Returns a new empty set on each call, because service documents move no stock.
		return new HashSet<Store>();
	}
	
	@Override protected void doProcess(){		
        // Each item of the inherited items collection is handed in turn to createAllTransactions.
        for(ServiceItem item : items){
        	createAllTransactions(item);
        }
	}
	
	protected boolean isVatChecked() {
		// VAT handling is on only when the department has a VAT accumulator, so department must be
		// set before processing.
		return department.getVatAccumulator() != null;
	}

	protected void createAllTransactions(final ServiceItem item) {}

	protected void createTransaction(AccountingTransaction transaction){
		// compareTo is used, so a sum of 0.00 counts as zero just like 0; such a transaction is
		// never given a department or saved.
		if (transaction.getSum().compareTo(BigDecimal.ZERO) == 0) return;
		transaction.setDepartment(getSingleDepartment());
		transaction.setCashFlowCategory(RestoServiceLocator.get(EntityManager.class)
                .get(CashFlowCategory.class, CashFlowCategory.ID_CASH_FLOW_CATEGORY_INVOICES));
		transaction.save();
	}

	protected @NotNull Account getAccountForTransaction(ServiceItem item) {
		// A revenue account set on the document overrides every item's own account. The item's
		// account is used only when the document has none.
		return revenueAccount == null ? item.getAccount() : revenueAccount;
	}

	@Override
	public BaseServiceListRecord createRecord() {
		// getListRecord supplies the record, so subclasses can return a subtype. The base fields
		// are copied in first, and the service-specific fields are set after them.
		final BaseServiceListRecord result = getListRecord();
		result.copyFrom(super.createRecord());
		result.setInvoice(invoice);
		result.setRevenueAccount(revenueAccount);
		result.setSupplier(getSupplier());
		result.setInvoiceIncomingNumber(getIncomingDocumentNumber());
		result.setDueDate(getDueDate());
		result.setDocNumber(docNumber);
		result.setDocDate(getContractDate());
        result.setDepartment(department);
		return result;
	}
	
	protected BaseServiceListRecord getListRecord(){
		return new BaseServiceListRecord();
	}


	/**
	 * Supplier validation is skipped for service documents, whatever the new status.
	 */
	@Override protected void validateSupplier(DocumentStatus newStatus) {}

	public Account getRevenueAccount() {
		return revenueAccount;
	}

	public void setRevenueAccount(Account revenueAccount) {
		this.revenueAccount = revenueAccount;
	}

	@Nullable
	public Date getContractDate() {
		return DateUtils.copyDate(contractDate);
	}

	public void setContractDate(@Nullable final Date contractDate) {
		this.contractDate = DateUtils.copyDate(contractDate);
	}

	public String getDocNumber() {
		return docNumber;
	}

	public void setDocNumber(String docNumber) {
		this.docNumber = docNumber;
	}

    @Override
    public void setDepartment(final DepartmentEntity department) {
        this.department = department;
    }

    @Override
    public DepartmentEntity getDepartment() {
        return department;
    }

	@Override
    public @NotNull Set<DepartmentEntity> getDepartments() {
        // Always a one-element set; when department is null the set holds null.
        return Collections.singleton(department);
	}
}
