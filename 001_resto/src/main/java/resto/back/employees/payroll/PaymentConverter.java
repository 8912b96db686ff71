package resto.back.employees.payroll;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.employees.SalarySettings;
import resto.back.employees.dao.SalarySettingsDao;
import resto.core.RestoServiceLocator;
import resto.utils.DecimalUtils;

public class PaymentConverter {


    /**
     * Перевод оплаты в час в зарплату на основе правил для роли.
     * @param paymentPerHour Оплата в час
     * @param steadySalary Фиксированная зарплата для роли (если роль с фиксированной зарплатой)
     * @param scheduleType Тип графика работы у роли
     * @return Зарплата за месяц. Если для роли не применим перевод оплаты из часа в месяц, тогда возвращается исходная оплата.
     */
    public static BigDecimal convertSalaryFromPaymentPerHour(@NotNull BigDecimal paymentPerHour, 
                                                             @NotNull BigDecimal steadySalary, 
                                                             @Nullable RoleScheduleType scheduleType) {
        // Only STEADY_SALARY roles convert; a null or any other schedule type returns the input
        // unchanged.
        if (!isNeedConversion(scheduleType)) {
            // если конвертация не нужна, возвращаем paymentPerHour
            return paymentPerHour;
        } else if (!DecimalUtils.isNullOrZero(steadySalary)) {
            return steadySalary;
        }
        return convertSalaryFromPaymentPerHour(paymentPerHour);
    }

    @NotNull
    public static BigDecimal convertSalaryFromPaymentPerHour(@NotNull BigDecimal paymentPerHour) {
        BigDecimal hoursPerMonth = getWorkingHoursPerMonth();
        // Not rounded: scales add, so 150.50 times 160 gives 24080.00.
        return paymentPerHour.multiply(hoursPerMonth);
    }

    public static BigDecimal convertPaymentPerHourFromSalary(@NotNull BigDecimal payment, @Nullable RoleScheduleType scheduleType) {
        if (!isNeedConversion(scheduleType)) {
            // если конвертация не нужна, возвращаем payment
            return payment;
        }
        return convertPaymentPerHourFromSalary(payment);
    }

    @NotNull
    public static BigDecimal convertPaymentPerHourFromSalary(@NotNull BigDecimal salary) {
        BigDecimal hoursPerMonth = getWorkingHoursPerMonth();
        if (hoursPerMonth.compareTo(BigDecimal.ZERO) == 0) {
            throw new IllegalArgumentException("Working hours per day should not be 0");
        }
        // Two decimals, rounded up: 10000 over 168 hours is 59.5238..., kept as 59.53, which times
        // 168 gives 10001.04, so a round trip can exceed the original salary.
        return salary.divide(hoursPerMonth, 2, RoundingMode.UP);
    }

    private static boolean isNeedConversion(@Nullable RoleScheduleType scheduleType) {
        if (scheduleType == null) {
            return false;
        }
        return scheduleType == RoleScheduleType.STEADY_SALARY;
    }

    private static BigDecimal getWorkingHoursPerMonth() {
        SalarySettingsDao salarySettingsDao = RestoServiceLocator.get(SalarySettingsDao.class);
        SalarySettings salarySettings = salarySettingsDao.getOrCreateSingleton();
        return new BigDecimal(salarySettings.getWorkingHoursPerMonth());
    }
}
