/*
 * Checks converting a monthly salary to an hourly payment and back. STEADY_SALARY divides by the
 * working hours per month from the SalarySettings singleton, while BYTIME returns the amount
 * unchanged. Zero working hours throws IllegalArgumentException.
 */
package resto.back.employees.payroll;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import resto.back.employees.SalarySettings;
import resto.back.employees.dao.SalarySettingsDao;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.TestEntityManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PaymentConverterTest {
    @Test
    void onlySteadySalaryConvertsByTheHoursOfAMonth() {
        TestEntityManager.register();
        SalarySettings settings = new SalarySettings(Guid.next());
        // The DAO is stubbed to return the in-memory settings object, so setting working hours on
        // it later changes what the converter reads.
        RestoServiceLocator.register(SalarySettingsDao.class, new SalarySettingsDao(null) {
            @Override
            public SalarySettings getOrCreateSingleton() {
                return settings;
            }
        });
        BigDecimal perHour = PaymentConverter.convertPaymentPerHourFromSalary(new BigDecimal("10000"), RoleScheduleType.STEADY_SALARY);
        assertEquals(new BigDecimal("59.53"), perHour);
        // The hourly rate was rounded to two decimals, so converting back gives 10001.04 instead
        // of 10000; a non-zero salary passed as the second argument (12000) is returned as it is.
        assertEquals(new BigDecimal("10001.04"), PaymentConverter.convertSalaryFromPaymentPerHour(perHour, BigDecimal.ZERO, RoleScheduleType.STEADY_SALARY));
        assertEquals(new BigDecimal("12000"), PaymentConverter.convertSalaryFromPaymentPerHour(perHour, new BigDecimal("12000"), RoleScheduleType.STEADY_SALARY));
        assertEquals(new BigDecimal("10000"), PaymentConverter.convertPaymentPerHourFromSalary(new BigDecimal("10000"), RoleScheduleType.BYTIME));

        settings.setWorkingHoursPerMonth(0);
        assertThrows(IllegalArgumentException.class, () -> PaymentConverter.convertPaymentPerHourFromSalary(BigDecimal.TEN, RoleScheduleType.STEADY_SALARY));
    }
}
