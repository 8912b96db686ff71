/*
 * Checks the English form of a black-listed address, and how LicenseService answers license
 * queries and connection updates.
 */
package resto.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import resto.RestoException;
import resto.db.Guid;
import resto.front.customer.BlackListAddressInfo;
import resto.localization.LocaleAccessor;
import resto.localization.LocalizationUtil;
import resto.localization.RestoMessageSourceAccessor;

class LicenseServiceTest {
    @Test
    void addressTakesTheUnlicensedNonUaeForm() {
        // A fixed US locale makes the address parts take their English delimiters and labels.
        LocalizationUtil.setMessageSourceAccessor(new RestoMessageSourceAccessor(new LocaleAccessor() {
            public Locale getLocale() {
                return Locale.US;
            }

            public void checkLocale() {
            }
        }));
        // With the UAE feature it would read "street Main St, address details 12/A, apt. 5".
        assertEquals("Main St, 12/A, apt. 5", new BlackListAddressInfo(Guid.next(), "Main St", "12", "A", "5").asString());
    }

    @Test
    void licenceInfoIsSentOnlyForStaleHashesAndConnectionsAreRefused() {
        // No info is expected when both values are null or both are 0; a first value of 7 against
        // 0 is expected to yield info.
        assertNull(LicenseService.getLicenseInfo(null, null));
        assertNull(LicenseService.getLicenseInfo(0, 0));
        assertNotNull(LicenseService.getLicenseInfo(7, 0));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> "127.0.0.1");
        // Updating connections for a freshly generated guid from that request is expected to fail
        // with RestoException.
        assertThrows(RestoException.class, () -> LicenseService.updateLicenseConnections(List.of(Guid.next()), request, "admin"));
    }
}
