/*
 * Formats a network interface's hardware address as colon-separated upper-case hex.
 */
package helpers;

import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {

    /**
     * The hardware address of the named interface as AA:BB:CC:DD:EE:FF, or "" when it has none.
     */
    public static String getMACAddress(String interfaceName) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // With a null name, the first interface enumerated is used.
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName))
                    continue;
                byte[] mac = intf.getHardwareAddress();
                // The first interface that matches ends the search, even when it has no address
                // and returns "".
                if (mac == null)
                    return "";
                StringBuilder buf = new StringBuilder();
                for (byte b : mac) {
                    if (buf.length() > 0)
                        buf.append(':');
                    // %02X on a Byte treats the value as unsigned 8 bits, so -1 prints as FF and
                    // 10 prints as 0A.
                    buf.append(String.format("%02X", b));
                }
                return buf.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }
}
