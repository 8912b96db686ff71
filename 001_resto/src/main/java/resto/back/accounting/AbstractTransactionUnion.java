/*
 * Holds the columns shared by transaction records, as a mapped superclass whose fields persisted
 * subclasses inherit. The columns are a required account and optional counteragent, product,
 * department, conception and cash flow category references. The counteragent and the product each
 * also have an alternative. The decimals amount, sum and sumNds are required. Subclasses fill
 * every field through the protected full constructor, and the static constants name some of these
 * fields by string.
 */
package resto.back.accounting;

import javax.persistence.MappedSuperclass;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;

import resto.back.store.Product;
import resto.chain.corporation.DepartmentEntity;
import resto.config.Conception;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.db.Entity;
import resto.db.Guid;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;
import resto.front.User;
import resto.utils.math.Decimal;

/**
 * Объединяет общие поля транзакций.
 */
@MappedSuperclass
@DataClass(convert = false)
public abstract class AbstractTransactionUnion extends Entity {
    // Part
    public static final Property<Account> ACCOUNT = new Property<Account>("account");
    /**
     * Each string here equals the name of a field below, so renaming a field leaves its string
     * pointing at the old name.
     */
    public static final Property<User> COUNTERAGENT =
            new Property<User>("counteragent");
    public static final Property<Product> PRODUCT = new Property<Product>("product");

    // Все Part'ы
    public static final ComparableProperty<Decimal> AMOUNT =
            new ComparableProperty<Decimal>("amount");

    /**
     * sum and sumNds are declared as ComparableProperty, like AMOUNT, while the reference
     * properties above are plain Property.
     */
    public static final ComparableProperty<Decimal> SUM =
            new ComparableProperty<Decimal>("sum");
    public static final ComparableProperty<Decimal> SUM_NDS =
            new ComparableProperty<Decimal>("sumNds");

    // подмножества Part'ов
    public static final AccountingTransaction.Part UNION_PART =
            new AccountingTransaction.Part("");
    /**
     * Built like UNION_PART but with the extra string "Alternative", which matches the suffix of
     * the counteragentAlternative and productAlternative fields.
     */
    public static final AccountingTransaction.Part UNION_PART_ALTERNATIVE =
            new AccountingTransaction.Part("", "Alternative");

    /**
     * The only required reference; every other reference field below is annotated nullable.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Account account;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    protected User counteragent;
    /**
     * Stored beside counteragent and set independently by the constructor, so either may be null
     * without the other; productAlternative pairs with product the same way.
     */
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    protected User counteragentAlternative;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected Product product;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected Product productAlternative;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected DepartmentEntity department;
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected Conception conception;

    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @DefaultNull
    @Nullable
    protected CashFlowCategory cashFlowCategory;

    /**
     * Полное количество.
     */
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Decimal amount;
    // Полная сумма.
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Decimal sum;
    // Полная сумма НДС.
    @Type(type = "resto.db.hibernate.type.DecimalType")
    @NotNull
    @org.jetbrains.annotations.NotNull
    protected Decimal sumNds;

    /**
     * Leaves the four required fields null, so an instance made this way breaks their not-null
     * annotations until they are assigned; the nullable references keep Java's default null.
     */
    @ConstructorWithoutArgs
    protected AbstractTransactionUnion() {
        this.account = null;
        this.amount = null;
        this.sum = null;
        this.sumNds = null;
    }

    /**
     * Passes id to Entity first, then stores each argument unchanged; nothing is checked here, so
     * the not-null contract on account, amount, sum and sumNds rests on callers.
     */
    protected AbstractTransactionUnion(Guid id, @org.jetbrains.annotations.NotNull Account account,
            @Nullable User counteragent,
            @Nullable User counteragentAlternative,
            @Nullable Product product,
            @Nullable Product productAlternative,
            @Nullable DepartmentEntity department,
            @Nullable Conception conception,
            @Nullable CashFlowCategory cashFlowCategory,
            @org.jetbrains.annotations.NotNull Decimal amount,
            @org.jetbrains.annotations.NotNull Decimal sum,
            @org.jetbrains.annotations.NotNull Decimal sumNds) {
        super(id);
        this.account = account;
        this.counteragent = counteragent;
        this.counteragentAlternative = counteragentAlternative;
        this.product = product;
        this.productAlternative = productAlternative;
        this.department = department;
        this.conception = conception;
        this.cashFlowCategory = cashFlowCategory;
        this.amount = amount;
        this.sum = sum;
        this.sumNds = sumNds;
    }
}
