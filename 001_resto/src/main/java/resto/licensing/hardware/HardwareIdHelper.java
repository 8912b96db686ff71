/*
 * Lists this machine's MAC addresses as text ids. getAvailableMacAddresses walks every network
 * interface, reads each raw address through hardwareAddress, formats the bytes and drops
 * duplicates. Any SocketException, from the listing or from one interface, is wrapped in a
 * RestoException, so the whole call fails rather than returning a partial list.
 */
package resto.licensing.hardware;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;

import resto.RestoException;

/** Hardware ids of this machine. */
public final class HardwareIdHelper {
    private HardwareIdHelper() {
    }

    /**
     * The distinct MAC addresses of this machine's network interfaces, as dash-separated hex
     * pairs ("00-1A-2B-3C-4D-5E"); interfaces without one (loopback, most tunnels) are left out.
     */
    @NotNull
    public static List<String> getAvailableMacAddresses() {
        try {
            // Each byte is formatted as unsigned hex, so the byte -1 becomes "FF". Only the first
            // of an address shared by several interfaces is kept, in enumeration order.
            return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                    .map(HardwareIdHelper::hardwareAddress)
                    .filter(Objects::nonNull)
                    .map(mac -> IntStream.range(0, mac.length)
                            .mapToObj(i -> String.format("%02X", mac[i]))
                            .collect(Collectors.joining("-")))
                    .distinct()
                    .collect(Collectors.toList());
        } catch (SocketException e) {
            throw RestoException.wrap(e).format("Cannot list the network interfaces");
        }
    }

    private static byte[] hardwareAddress(NetworkInterface networkInterface) {
        try {
            byte[] mac = networkInterface.getHardwareAddress();
            // A null address and an empty array both become null, so the nonNull filter drops
            // either case.
            return mac == null || mac.length == 0 ? null : mac;
        } catch (SocketException e) {
            throw RestoException.wrap(e).format("Cannot read the MAC address of %s", networkInterface.getName());
        }
    }
}
