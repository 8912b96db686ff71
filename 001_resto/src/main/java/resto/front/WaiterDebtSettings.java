package resto.front;

import javax.validation.constraints.NotNull;

import resto.back.accounting.PayInOutType;
import resto.db.DataClassEntityField;
import resto.db.DefaultBool;
import resto.db.DefaultNumber;
import resto.db.Updatable;
import resto.utils.math.Decimal;

@DataClassEntityField
public class WaiterDebtSettings {
 
    /**
     * Тип приходного кассового документа для ввода в кассу кредитных средств выданных сотруднику.
     */
    @Updatable
    private PayInOutType payInType = null;
    
    /**
     * Тип расходного кассового документа для вывода из кассы средств, чтобы выдать сотруднику в долг.
     */
    @Updatable
    private PayInOutType payOutType = null;

     
    /**
     * Тип расходного кассового документа для вывода из кассы средств на сдачу курьеру.
     */
    @Updatable
    private PayInOutType payOutForCourierChangeType = null;
        
    /**
     * Напечатать сервисный чек при выдаче наличности сотруднику?
     */
    @Updatable
    @DefaultBool(true)
    private boolean needPrintServiceChequeOnPayOut = true;

    /**
     * Разрешить вводить точную сумму погашения?
     */
    @Updatable
    @DefaultBool(false)
    private boolean isExactSumAllowed = false;

    /**
     * Разрешить вводить сумму погашения большую суммы долга?
     */
    @Updatable
    @DefaultBool(true)
    private boolean isGreaterThanDebtSumAllowed = true;

    /**
     * Разрешить критерий ограничения выдачи долга официанту.
     */
    @Updatable
    @DefaultBool(false)
    private boolean isWaiterDebtAllowed = false;
    
    /**
     * Разрешить критерий ограничения выдачи долга Курьеру
     */
    @Updatable
    @DefaultBool(false)
    private boolean isCourierDebtAllowed = false;
    
    /**
     * Проверять ли долг Курьера на превышение определенной суммы.
     */
     @Updatable
    @DefaultBool(false)
    private boolean checkSumDebtForCourier = false;
    
    /**
     * Пороговое значение долга для предупреждения о превышении лимита.
     */
    @Updatable
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private Decimal warningThresholdOfDebtSumForCourier = Decimal.ZERO;

    /**
     * Пороговое значение долга для блокировки оформления доставки при превышении лимита.
     */
    @Updatable
    @NotNull
    @DefaultNumber(0)
    @org.jetbrains.annotations.NotNull
    private Decimal blockingThresholdOfDebtSumForCourier = Decimal.ZERO;
 
    /**
     * Protected no-argument constructor. All settings come from the field initializers or from
     * stored values.
     */
    protected WaiterDebtSettings() {
    }

}
