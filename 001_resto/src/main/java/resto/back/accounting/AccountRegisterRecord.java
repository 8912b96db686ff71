package resto.back.accounting;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;

/** A line of an account's register: the signed sum one transaction adds to the account. */
@DataClass
public class AccountRegisterRecord {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private BigDecimal sum;

    @ConstructorWithoutArgs
    protected AccountRegisterRecord() {
        this.sum = null;
    }

    @org.jetbrains.annotations.NotNull
    public BigDecimal getSum() {
        return sum;
    }
}
