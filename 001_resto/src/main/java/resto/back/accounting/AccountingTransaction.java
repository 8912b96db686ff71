package resto.back.accounting;

import com.google.common.base.Function;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentItem;
import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.config.Conceptual;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.event.RestoEvent;
import resto.front.User;
import resto.utils.DecimalUtils;
import resto.utils.math.Decimal;

/**
 * A posting of a sum (and of goods amounts) from one side to another: the {@code to} side counts
 * plus, the {@code from} side minus. All kinds share one table; the column {@code dtype} tells
 * them apart, and each side is stored in the columns {@code from_*} and {@code to_*}.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
public class AccountingTransaction extends RestoEvent {
    public static final Part FROM = new Part("from");
    public static final Part TO = new Part("to");
    public static final Property<TransactionType> TYPE = new Property<>("type");
    public static final ComparableProperty<Decimal> SUM = new ComparableProperty<>("sum");
    public static final ComparableProperty<Decimal> SUM_NDS = new ComparableProperty<>("sumNds");
    public static final Property<Guid> DOCUMENT_ID = new Property<>("documentId");
    public static final Property<Guid> DOCUMENT_ITEM_ID = new Property<>("documentItemId");
    public static final Property<Guid> SESSION_ID = new Property<>("sessionId");
    public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");

    public static final Function<AccountingTransaction, Date> FUNCTION_DATE = AccountingTransaction::getDate;
    public static final Function<AccountingTransaction, User> FUNCTION_COUNTERAGENT_FROM =
            transaction -> transaction.from.getCounteragent();

    @Type(type = "resto.back.accounting.TransactionTypeMapping")
    @Column(length = 50)
    private TransactionType type;

    @Embedded
    private AccountingTransactionPart from;

    @Embedded
    private AccountingTransactionPart to;

    @Type(type = "resto.db.hibernate.type.DecimalType")
    private Decimal sum;

    @Type(type = "resto.db.hibernate.type.DecimalType")
    @DefaultNull
    private Decimal sumNds;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private DepartmentEntity department;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private Conception conception;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    private CashFlowCategory cashFlowCategory;

    /** The document that made the transaction, and its item (null for the document's header). */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid documentId;

    @DefaultNull
    private String documentNumber;

    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid documentItemId;

    /** The cash session the transaction belongs to, if any. */
    @Type(type = "resto.db.hibernate.type.GuidType")
    @DefaultNull
    private Guid sessionId;

    @DefaultNull
    private String comment;

    protected AccountingTransaction() {
    }

    public AccountingTransaction(Date date, TransactionType type, AccountingTransactionPart from,
            AccountingTransactionPart to, BigDecimal sum) {
        this(Guid.next(), new TransactionSettings(date, type, from, to, sum), null, null, null, null);
    }

    /** A transaction made by processing an item of a document (a null item: the document itself). */
    public AccountingTransaction(TransactionSettings settings, AbstractDocument<?> document, @Nullable DocumentItem item) {
        this(Guid.next(), settings, document.getId(), document.getDocumentNumber(),
                document instanceof Conceptual ? ((Conceptual) document).getConception() : null,
                item == null ? null : item.getId());
    }

    protected AccountingTransaction(Guid id, TransactionSettings settings, @Nullable Guid documentId,
            @Nullable String documentNumber, @Nullable Conception conception, @Nullable Guid documentItemId) {
        super(settings.getDate());
        setId(id);
        this.type = settings.getType();
        // Copies, so that the caller's parts may be reused for the next transaction.
        this.from = new AccountingTransactionPart(settings.getFrom());
        this.to = new AccountingTransactionPart(settings.getTo());
        this.sum = Decimal.valueOf(DecimalUtils.guardNulls(settings.getSum()));
        this.department = settings.getDepartment();
        this.sessionId = settings.getSessionId();
        this.documentId = documentId;
        this.documentNumber = documentNumber;
        this.conception = conception;
        this.documentItemId = documentItemId;
    }

    public TransactionType getType() {
        return type;
    }

    /** The {@code from} side if {@code from}, else the {@code to} side. */
    public AccountingTransactionPart getPart(boolean from) {
        return from ? this.from : this.to;
    }

    public AccountingTransactionPart getFromPart() {
        return from;
    }

    public Account getAccountTo() {
        return to.getAccount();
    }

    public BigDecimal getAmountFrom() {
        return from.getAmount();
    }

    public void setAmountFrom(@Nullable BigDecimal amount) {
        from.setAmount(amount);
    }

    public void setProductFrom(@Nullable Product product) {
        from.setProduct(product);
    }

    @Nullable
    public Product getProductTo() {
        return to.getProduct();
    }

    @NotNull
    public BigDecimal getSum() {
        return DecimalUtils.guardNulls(sum).toBigDecimal();
    }

    public void setSum(@Nullable BigDecimal sum) {
        this.sum = Decimal.valueOf(DecimalUtils.guardNulls(sum));
    }

    public void setSumNds(@Nullable BigDecimal sumNds) {
        this.sumNds = Decimal.valueOf(sumNds);
    }

    /** Flips the signs of the sums and of both sides' amounts (a return posts a sale backwards). */
    public void negate() {
        sum = DecimalUtils.nullSafeNegate(sum);
        sumNds = DecimalUtils.nullSafeNegate(sumNds);
        from.setAmount(from.getAmount().negate());
        to.setAmount(to.getAmount().negate());
    }

    public void setDepartment(@Nullable DepartmentEntity department) {
        this.department = department;
    }

    public void setCashFlowCategory(@Nullable CashFlowCategory cashFlowCategory) {
        this.cashFlowCategory = cashFlowCategory;
    }

    @Nullable
    public Guid getSessionId() {
        return sessionId;
    }

    public void setComment(@Nullable String comment) {
        checkEditingAllowed();
        this.comment = comment;
    }

    /** The entity whose processing made this transaction, if any. */
    @Nullable
    public Guid getCauseEntityId() {
        return documentId;
    }

    /**
     * The departments a user must be allowed to see to see the transaction; null for all.
     */
    @Nullable
    public Set<DepartmentEntity> getAllowedDepartments() {
        return department == null ? null : Collections.singleton(department);
    }

    /** Transactions made by a document change only through the document. */
    protected void checkEditingAllowed() {
        if (documentId != null) {
            throw RestoException.format("Transaction %s belongs to document %s and can't be edited", getId(),
                    documentNumber);
        }
    }

    @Override
    protected String toStringOverride() {
        return String.format("%s{%s, %s, %s: %s -> %s}", getClass().getSimpleName(), getDate(), type, sum, from, to);
    }

    /** The mapped properties of one side of a transaction, or of the sides of a union of them. */
    public static class Part {
        private final String prefix;
        private final String suffix;

        /** {@code prefix}: the side's embedded field ("from", "to"), empty for the union's own fields. */
        public Part(String prefix) {
            this(prefix, "");
        }

        /** {@code suffix}: that of the union's alternative counteragent and product fields. */
        public Part(String prefix, String suffix) {
            this.prefix = prefix.isEmpty() ? "" : prefix + ".";
            this.suffix = suffix;
        }

        public Property<Account> getAccount() {
            return new Property<>(prefix + "account");
        }

        public Property<User> getCounteragent() {
            return new Property<>(prefix + "counteragent" + suffix);
        }

        public Property<Product> getProduct() {
            return new Property<>(prefix + "product" + suffix);
        }

        public ComparableProperty<Decimal> getAmount() {
            return new ComparableProperty<>(prefix + "amount");
        }
    }

    public enum PartType {
        FROM,
        TO
    }
}
