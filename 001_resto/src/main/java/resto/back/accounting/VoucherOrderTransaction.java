/*
 * Records a receipt paid with vouchers as an entity. It extends the card order transaction with
 * the number of vouchers of one nominal and that nominal, which is copied from the voucher payment
 * type at construction.
 */
package resto.back.accounting;

import java.math.BigDecimal;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import resto.back.sales.OrderPaymentEvent;
import resto.db.ConstructorWithoutArgs;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.hibernate.Property;
import resto.front.payment.PaymentSystem;
import resto.front.payment.VoucherPaymentType;

/**
 * Оплата сертификатами на чеке.
 */
@Entity
@Access(AccessType.FIELD)
@Inheritance
@DiscriminatorValue("VouchOT")
public class VoucherOrderTransaction extends CardOrderTransaction {
    @DefaultNumber(0)
    private int vouchersNum; // Количество сертификатов с данным номиналом
    /**
     * This path names the vouchersNum field for property-based queries.
     */
    public static final Property<Integer> VOUCHERS_NUM = new Property("vouchersNum");

    @DefaultNull
    private BigDecimal nominal; // Номинал сертификата

    @ConstructorWithoutArgs(publicInSharp = true)
    protected VoucherOrderTransaction() {}

    public VoucherOrderTransaction(
            VoucherPaymentType paymentType,
            BigDecimal sum,
            PaymentSystem paymentSystem,
            OrderPaymentEvent event,
            int vouchersNum)
    {
        // Nothing checks that sum equals vouchersNum times nominal. For example, three vouchers of
        // nominal 500 with a sum of 1200 are accepted as given.
        super(paymentType, sum, paymentSystem, event);
        this.vouchersNum = vouchersNum;
        // The nominal is taken once here, so a later change to the payment type's nominal does not
        // alter transactions already built.
        this.nominal = paymentType.getNominal();
    }

    public int getVouchersNum() {
        return vouchersNum;
    }

    /**
     * Count and nominal can be changed independently of each other and of the posted sum.
     */
    public void setVouchersNum( int vouchersNum ) {
        this.vouchersNum = vouchersNum;
    }

    public BigDecimal getNominal() {
        return nominal;
    }

    public void setNominal( BigDecimal nominal ) {
        this.nominal = nominal;
    }
}
