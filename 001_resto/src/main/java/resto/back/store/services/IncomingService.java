/*
 * Posts, for each item of an incoming service, up to three accounting transactions. The main one
 * moves the service cost from the revenue credit account to the document's or item's account. A
 * VAT one goes into the department's VAT accumulator when one exists. A payment from
 * money-given-on-account is added when an employee pass-to-account is set. Whole processing,
 * through the base doProcess, and partial processing, through doProcessPartially, both go through
 * createAllTransactions. The document also carries automatic and editable flags and a session id,
 * and lists itself as an IncomingServiceListRecord.
 */
package resto.back.store.services;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.accounting.Account;
import resto.back.accounting.AccountingTransaction;
import resto.back.accounting.AccountingTransactionPart;
import resto.back.accounting.TransactionSettings;
import resto.back.accounting.TransactionType;
import resto.back.documents.DocumentType;
import resto.back.documents.LoadedDocuments;
import resto.back.documents.services.BaseServiceListRecord;
import resto.back.documents.services.IncomingServiceListRecord;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.front.CafeSetup;
import resto.front.User;
import resto.front.processing.IncomingServiceHeader;
import resto.front.processing.PartiallyProcessableDocument;

@Entity
@RootCachedEntity(loader = LoadedDocuments.Loader.class)
@Access(AccessType.FIELD)
public class IncomingService extends BaseService<IncomingServiceItem> implements PartiallyProcessableDocument<IncomingServiceItem, IncomingServiceHeader>{

	/**
	 * Credit side of the main transaction; it is required, and it is left null only by the
	 * no-argument constructor.
	 */
	@NotNull
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	@org.jetbrains.annotations.NotNull
	protected Account revenueCreditAccount;

    @DefaultBool(false)
    private Boolean isAutomatic = Boolean.FALSE;

    @DefaultBool(true)
    private Boolean editable = Boolean.TRUE;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.GuidType")
    protected Guid sessionId;

    @ConstructorWithoutArgs
    protected IncomingService() {
        // Stays null until the loaded value is filled in, so getRevenueCreditAccount can return
        // null on such an instance.
        revenueCreditAccount = null;
    }

    public IncomingService(@org.jetbrains.annotations.NotNull final Guid id,
                           @org.jetbrains.annotations.NotNull final String documentNumber,
                           @org.jetbrains.annotations.NotNull final Date dateIncoming,
                           @Nullable final User supplier,
                           @Nullable final DepartmentEntity department,
                           @Nullable final Account revenueAccount,
                           @org.jetbrains.annotations.NotNull final Account revenueCreditAccount) {
		super(id, documentNumber, dateIncoming, supplier, department, revenueAccount);
		this.revenueCreditAccount = revenueCreditAccount;
	}

	@Override
	public DocumentType getType() {
		return DocumentType.INCOMING_SERVICE;
	}

	@Override
    protected void createAllTransactions(final ServiceItem item) {
		// The base call does nothing now but runs first, so anything added to it precedes this
		// class's transactions.
		super.createAllTransactions(item);
		createTransaction(createAccountTransaction(item));
		// The VAT transaction is built only with an accumulator; createTransaction still drops it
		// when its VAT sum is zero.
		if (isVatChecked()){
			createTransaction(createVatAccumulationTransaction(item));
		}
		if (getEmployeePassToAccount() != null) {
			createTransaction(createMoneyGivenOnAccountTransaction(item));
		}

	}

    private BigDecimal countCountTotalWithOrWithoutVat(final ServiceItem item) {
        // With VAT on, the main transaction carries the net sum and VAT is posted separately. For
        // an item with 100 without VAT and 20 VAT, the main transaction gets 100 and the VAT one
        // 20. Without an accumulator, the main one gets the item's full sum.
        return isVatChecked() ? item.getSumWithoutNds() : item.getSum();
    }

	private AccountingTransaction createAccountTransaction(ServiceItem item){
		// From side: credit account with supplier, product and amount. To side: the account chosen
		// by getAccountForTransaction, with the same product and amount. The date is the incoming
		// date.
		return new AccountingTransaction(
				new TransactionSettings(
						getDateIncoming(), 
						getTransactionTypeByCreditAccount(), 
						new AccountingTransactionPart(
								getRevenueCreditAccount(), 
								getSupplier(), 
								item.getProduct(), 
								item.getAmount()), 
						new AccountingTransactionPart(
								getAccountForTransaction(item), 
								item.getProduct(), 
								item.getAmount()), 
						countCountTotalWithOrWithoutVat(item)), 
				this,
				item);
	}	
	
	private AccountingTransaction createVatAccumulationTransaction(ServiceItem item) {
		// Moves the item's VAT from the suppliers account, with the supplier, into the
		// department's VAT accumulator.
		return new AccountingTransaction(
				new TransactionSettings(
						getDateIncoming(), 
						TransactionType.NDS_INCOMING, 
						new AccountingTransactionPart(
								CafeSetup.getCafe().getAccounts().getSuppliersAccount(), 
								getSupplier()), 
						new AccountingTransactionPart(
								department.getVatAccumulator()),
						item.getSumNds()),
				this,
				item);
	}
	
	private AccountingTransaction createMoneyGivenOnAccountTransaction(ServiceItem item){
		// Uses the item's sum after discount, not the VAT-adjusted total used by the main
		// transaction.
		return new AccountingTransaction(
				new TransactionSettings(
						getDateIncoming(), 
						TransactionType.INCOMING_SERVICE_PAYMENT_AUTO,
						new AccountingTransactionPart(
								CafeSetup.getCafe().getAccounts().getMoneyGivenOnAccount(), 
								getEmployeePassToAccount()), 
						new AccountingTransactionPart(
								CafeSetup.getCafe().getAccounts().getSuppliersAccount(),
								getSupplier()),
						item.getSumAfterDiscount()),
				this,
				item
				);
	}

	private TransactionType getTransactionTypeByCreditAccount(){
		// Gives DISCOUNT when the credit account equals the cafe's revenue-incoming account, and
		// INCOMING_SERVICE otherwise; equals is called on revenueCreditAccount, so it must be set.
		return revenueCreditAccount
                .equals(CafeSetup.getCafe().getAccounts().getRevenueIncoming()) ?
                TransactionType.DISCOUNT
                : TransactionType.INCOMING_SERVICE;	
	}
		
	@Override 
	public BaseServiceListRecord createRecord() {
		// The record is built as the subtype and filled from the base record made by
		// super.createRecord. The fields specific to this document are set afterwards.
		IncomingServiceListRecord record = new IncomingServiceListRecord();
		record.copyFrom(super.createRecord());		
		
	    record.setEmployeePassToAccount(getEmployeePassToAccount());
	    record.setFromDate(getIncomingDate());
	    record.setAutomatic(isAutomatic());
		return record;
	}
	
	@Override
	public IncomingServiceHeader getHeader() {
		return new IncomingServiceHeader(this);
	}

	@Override
	public boolean isBoundToOperationalDay() {
		return false;
	}

    @org.jetbrains.annotations.NotNull
	public Account getRevenueCreditAccount() {
		return revenueCreditAccount;
	}

    @Nullable
    public Account getRevenueCreditAccountNullable() {
       return revenueCreditAccount;
    }

	public void setRevenueCreditAccount(@org.jetbrains.annotations.NotNull final Account revenueCreditAccount) {
        updating();
        this.revenueCreditAccount = revenueCreditAccount;
        update();
	}

    @Override
    public boolean isAutomatic() {
        // The flag is a Boolean that can be null after loading; only TRUE reads as automatic, and
        // null reads as false.
        return Boolean.TRUE.equals(isAutomatic);
    }

    @Override
    public void setAutomatic(boolean automatic) {
        updating();
        this.isAutomatic = automatic;
        update();
    }

    @Override
    public boolean isEditable() {
        // Null reads as not editable, and only TRUE makes the document editable.
        return Boolean.TRUE.equals(editable);
    }

    @Override
    public void setEditable(boolean editable) {
        updating();
        this.editable = editable;
        update();
    }

    @Override
    public @Nullable Guid getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(final Guid sessionId) {
        // Unlike the other setters, this assignment is not bracketed by updating() and update().
        this.sessionId = sessionId;
    }

    @Override
    protected void doProcessPartially(final Collection<IncomingServiceItem> itemsToProcess) {
        // Only the given items get transactions here; the document's other items are left for a
        // later call.
        for (IncomingServiceItem itemToProcess : itemsToProcess) {
            createAllTransactions(itemToProcess);
        }
    }
}
