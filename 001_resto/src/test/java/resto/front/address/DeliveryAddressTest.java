package resto.front.address;

import java.util.Locale;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import resto.db.Guid;
import resto.localization.LocaleAccessor;
import resto.localization.LocalizationUtil;
import resto.localization.RestoMessageSourceAccessor;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DeliveryAddressTest {
    @BeforeAll
    static void english() {
        // The message source must be in place before any asString call so the labels resolve in
        // English; checkLocale does nothing, so the fixed US locale is never rejected.
        LocalizationUtil.setMessageSourceAccessor(new RestoMessageSourceAccessor(new LocaleAccessor() {
            @Override
            public Locale getLocale() {
                return Locale.US;
            }

            @Override
            public void checkLocale() {
            }
        }));
    }

    @Test
    void partsAreLabelledBlankOnesDroppedAndLine1WinsWhenSet() {
        DeliveryAddress address = new DeliveryAddress();
        address.setStreet(new Street(Guid.next(), "Lenina", "Moscow"));
        address.setHouse(" 5 ");
        // A building of only spaces counts as blank and leaves no empty slot between the commas,
        // while " 5 " is trimmed to "5".
        address.setBuilding("  ");
        address.setFlat("12");
        // The licence stand-in refuses the UAE addressing feature: standard labels.
        assertEquals("Lenina, 5, apt. 12", address.asString());
        address.setAdditionalInfo("ring twice");
        assertEquals("Lenina, 5, apt. 12, ring twice", address.asString());

        address.setLine1("1 Main St");
        address.setLine2("Suite 4");
        address.setAdditionalInfo(null);
        assertEquals("1 Main St, Suite 4", address.asString());
    }
}
