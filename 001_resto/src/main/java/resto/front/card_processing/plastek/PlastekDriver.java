package resto.front.card_processing.plastek;

import java.text.ParseException;

import org.apache.commons.lang3.time.FastDateFormat;
import org.jetbrains.annotations.NotNull;

/**
 * What the server needs of the Plastek gift card driver (which runs on the terminals): the host's
 * operation codes and date form, turned into cheque text.
 */
public final class PlastekDriver {
    /** How dates are printed on cheques. */
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("dd.MM.yyyy HH:mm:ss");
    /** How the host writes dates, e.g. "20240101120000". */
    static final FastDateFormat HOST_DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

    // Host operation codes: activation, pay-in, payment, void, balance query.
    private static final String[] OPERATION_NAMES = {"АКТИВАЦИЯ", "ПОПОЛНЕНИЕ", "ОПЛАТА", "ОТМЕНА", "БАЛАНС"};
    private static final int BALANCE = 5;

    private PlastekDriver() {
    }

    /** A host date as printed on cheques; text the host sent in another form stays as it is. */
    @NotNull
    public static String convertHostDate(@NotNull String hostDate) {
        try {
            return DATE_FORMAT.format(HOST_DATE_FORMAT.parse(hostDate));
        } catch (ParseException e) {
            return hostDate;
        }
    }

    @NotNull
    public static String getOperationName(int operationType) {
        return operationType >= 1 && operationType <= OPERATION_NAMES.length
                ? OPERATION_NAMES[operationType - 1] : "ОПЕРАЦИЯ " + operationType;
    }

    /** Whether the operation moves money, so that its sum is printed. */
    public static boolean isOperationSum(int operationType) {
        return operationType >= 1 && operationType < BALANCE;
    }
}
