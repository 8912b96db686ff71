/*
 * Holds a payment identifier and a payment name for the fiscal register as two string fields. Its
 * only constructor takes no arguments and leaves both fields at their initial null.
 */
package resto.devices;

import javax.validation.constraints.NotNull;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.DefaultString;

/**
 * Информация о способе оплаты в фискальном регистраторе
 */
@DataClassEntityField
public class FiscalRegisterPaymentItem {
    @NotNull
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String paymentId = null;

    @NotNull
    @DefaultString("")
    @org.jetbrains.annotations.NotNull
    private String paymentName = null;

    @ConstructorWithoutArgs
    protected FiscalRegisterPaymentItem() {
    }
}
