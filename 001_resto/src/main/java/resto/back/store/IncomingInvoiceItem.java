/*
 * Models one line of an incoming invoice as a JPA entity read and written through its fields. It
 * extends the shared invoice-item base with IncomingInvoice as the owning document. Beyond the
 * base data it carries optional additional-expense sums with their NDS, and a flag marking the
 * line itself as an additional expense. It also holds the position number in the supplier's
 * document and an optional producer. Both public constructors end in the ten-argument one, which
 * hands everything to the base class and then calls recomputeAndUpdatePriceWithoutNds.
 */
package resto.back.store;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.store.producer.WithProducer;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultBool;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.Updatable;
import resto.front.User;

@Entity
@Access(AccessType.FIELD)
public class IncomingInvoiceItem extends AbstractInvoiceItem<IncomingInvoice> implements WithProducer {

    /**
     * Дополнительные расходы
     */
    @Updatable
    @DefaultNull
    @Nullable
    private BigDecimal additionalExpenses;

    /**
     * NDS part of the additional expenses. It is nullable independently of additionalExpenses, so
     * each must be checked on its own.
     */
    @Updatable
    @DefaultNull
    @Nullable
    private BigDecimal additionalExpensesNds;

    /**
     * Признак того, что позиция является дополнительными расходами
     */
    @Updatable
    @DefaultBool(false)
    private boolean isAdditionalExpense;

    /**
     * Номер позиции в документе поставщика.
     * @multiplicity 0..1
     */
    @DefaultNull
    @Nullable
    private Integer orderNum;

    @DefaultNull
    @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
    @Nullable
    private User producer;

    /**
     * Артикул у поставщика.
     * @multiplicity 0..1
     */
    @Deprecated
    private String supCode = "";
    /**
     * Наименование у поставщика.
     * @multiplicity 0..1
     */
    @Deprecated
    private String supProductName = "";

    /**
     * JPA needs this to build entities reflectively. It leaves every field at its declared
     * default, so supCode and supProductName start as empty strings and the boolean flag as false.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected IncomingInvoiceItem() {
    }

    public IncomingInvoiceItem(@NotNull IncomingInvoice invoice, int num, @NotNull Product product, Store store, @NotNull BigDecimal price,
                               @NotNull BigDecimal amount, @Nullable BigDecimal sum, @Nullable MeasureUnit priceUnit,
                               @Nullable MeasureUnit amountUnit) {
        // Delegates with a null container id. Every other argument is passed through unchanged.
        this(invoice, num, product, store, price, amount, sum, priceUnit, amountUnit, null);
    }

    public IncomingInvoiceItem(@NotNull IncomingInvoice invoice, int num, @NotNull Product product, Store store, @NotNull BigDecimal price,
                               @NotNull BigDecimal amount, @Nullable BigDecimal sum, @Nullable MeasureUnit priceUnit,
                               @Nullable MeasureUnit amountUnit, @Nullable Guid containerId) {
        super(num, product, store, price, amount, sum, priceUnit, amountUnit, containerId, invoice);
        // This must follow the super call, because Java requires super to run first. The
        // recomputation can then only work on fields the base constructor has already set.
        recomputeAndUpdatePriceWithoutNds();
        assert invoice != null;
    }

    @Nullable
    public Integer getOrderNum() {
        return orderNum;
    }

    /**
     * Null is allowed here, matching the 0..1 multiplicity noted on the field.
     */
    public void setOrderNum(@Nullable final Integer orderNum) {
        this.orderNum = orderNum;
    }

    @Override
    @Nullable
    public User getProducer() { return producer; }

    @Override
    public void setProducer(@Nullable User producer) { this.producer = producer; }

    /**
     * Дополнительные расходы
     * @return сумма дополнительных расходов
     */
    @Nullable
    public BigDecimal getAdditionalExpenses() {
        return additionalExpenses;
    }

    /**
     * Nothing here ties this sum to the isAdditionalExpense flag. Either can be set without the
     * other.
     */
    public void setAdditionalExpenses(@Nullable BigDecimal additionalExpenses) {
        this.additionalExpenses = additionalExpenses;
    }

    /**
     * Дополнительные расходы
     * @return сумма НДС для дополнительных расходов
     */
    @Nullable
    public BigDecimal getAdditionalExpensesNds() {
        return additionalExpensesNds;
    }

    public void setAdditionalExpensesNds(@Nullable BigDecimal additionalExpensesNds) {
        this.additionalExpensesNds = additionalExpensesNds;
    }

    /**
     * @return true - позиция является дополнительными расходами, false - иначе
     */
    public boolean isAdditionalExpense() {
        return isAdditionalExpense;
    }

    public void setIsAdditionalExpense(boolean additionalExpense) {
        isAdditionalExpense = additionalExpense;
    }
}
