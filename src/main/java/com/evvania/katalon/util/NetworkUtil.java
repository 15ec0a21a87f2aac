/*
 * Reads this machine's network identity: the local host's IP address, and the hardware address of
 * the interface that holds a given address.
 */
package com.evvania.katalon.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NetworkUtil {

    private NetworkUtil() {
    }

    public static String getLocalHostAddress() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostAddress();
    }

    /**
     * The MAC address of the interface holding the address, as "AA-BB-CC-DD-EE-FF"; empty when it has none.
     */
    public static String getMacAddress(String hostAddress) throws SocketException, UnknownHostException {
        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(hostAddress));
        // Both no matching interface and an interface without a hardware address lead to the empty
        // string.
        byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
        if (mac == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length; i++) {
            // Each byte becomes two upper-case hex digits, with a dash after all but the last,
            // e.g. bytes 0x0a and 0xff give "0A-FF".
            sb.append(String.format("%02X%s", mac[i], i < mac.length - 1 ? "-" : ""));
        }
        return sb.toString();
    }
}
