/*
 * Finds the device's Wi-Fi MAC address as lowercase hex digits without colons. getMacId tries
 * three sources in turn, moving on while the result is empty or all zeros: the WifiManager
 * connection info, the output of cat on the wlan0 sysfs file, and the wlan0 NetworkInterface.
 * Before the last source it asks WifiManager to scan, which turns Wi-Fi on if it is off.
 */
package bririnor.isentech.com.bririnor.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class MacAddressUtils {

    private static String readMacFromSysFile() {
        String result = null;
        try {
            // Only the first line of the command output is kept, trimmed. An IOException returns
            // what was read so far without the normalization below, and empty output gives "".
            String command = "cat /sys/class/net/wlan0/address ";
            String line = "";
            Process process = Runtime.getRuntime().exec(command);
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            for (; null != line; ) {
                line = input.readLine();
                if (null != line) {
                    result = line.trim();
                    break;
                }
            }
            input.close();
            process.destroy();
        } catch (IOException ex) {
            ex.printStackTrace();
            return result;
        }

        if (TextUtils.isEmpty(result)) {
            result = "";
        } else {
            result = result.replace(":", "").toLowerCase(Locale.ENGLISH);
        }

        return result;
    }

    private static String getMacFromNetworkInterfaces(Context context) {
        String s = "";
        try {
            // The scan request turns Wi-Fi on if needed. Any exception from it is printed, and the
            // interface lookup still runs.
            triggerWifiScan(context, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ArrayList<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            if (interfaces != null) {
                for (NetworkInterface intf : interfaces) {

                    if (intf.getName().equalsIgnoreCase("wlan0")) {
                        byte[] mac = intf.getHardwareAddress();
                        if (mac != null) {
                            StringBuilder buf = new StringBuilder();
                            // Each byte prints as two uppercase hex digits plus a colon. The
                            // trailing colon is removed, then all colons are stripped and the text
                            // lowercased: bytes 0x0A, 0xFF give "0A:FF" and then "0aff".
                            for (int idx = 0; idx < mac.length; idx++)
                                buf.append(String.format("%02X:", mac[idx]));
                            if (buf.length() > 0)
                                buf.deleteCharAt(buf.length() - 1);
                            s = buf.toString();

                            if (TextUtils.isEmpty(s)) {
                                s = "";
                            } else {
                                s = s.replace(":", "").toLowerCase(Locale.ENGLISH);
                            }
                            return s;
                        }
                    }

                }

            }
        } catch (Exception ex) {
        }

        // Reached when no wlan0 interface has a hardware address or the lookup threw; the result
        // is then "".
        return s;
    }

    public static boolean triggerWifiScan(Context context, boolean force) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            Logger.verbose("MyDevices", "scan wifi");
            wifiManager.setWifiEnabled(true);
        }
        return wifiManager.startScan();
    }

    public static String getMacId(Context context) {
        String macId = null;
        if (macId == null || macId.isEmpty()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String wifiMac = wifiInfo.getMacAddress();
            macId = wifiMac;
            if (wifiMac != null && wifiMac.trim().length() > 0) {
                wifiMac = stripColons(wifiMac);
                macId = wifiMac;
            }

            // The same check guards each fallback, so a later source is read only when the earlier
            // ones gave nothing usable.
            if (TextUtils.isEmpty(macId) || macId.equals("000000000000")) {
                macId = readMacFromSysFile();
            }
            if (TextUtils.isEmpty(macId) || macId.equals("000000000000")) {
                macId = getMacFromNetworkInterfaces(context);
            }
            // When all three sources fail the method returns null, while a value containing a run
            // of zeros returns "", so callers can tell the two cases apart.
            if (TextUtils.isEmpty(macId) || macId.equals("000000000000")) {
                Logger.verbose("MyDevices", "mac = " + macId);
                return null;
            }
            if (macId.contains("00:00:00")) {
                return "";
            }

            if (macId.contains("000000")) {
                return "";
            }
            macId = stripColons(macId);
        }

        if (macId != null) {
            // 转成小写
            macId = macId.toLowerCase(Locale.CHINA);
        }
        // This is the final check on the colon-free lowercase value; for example,
        // "AA:BB:CC:DD:EE:FF" from WifiInfo ends as "aabbccddeeff".
        if (!isValidMac(macId)) {
            macId = "";
        }
        return macId;
    }

    private static String stripColons(String mac) {
        /**
         * 删除冒号
         */
        if (mac == null)
            return null;
        // Joining the pieces split at colons removes every colon, so "aa:bb" gives "aabb".
        String[] split = mac.split(":");
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(s);
        }
        return sb.toString();
    }

    public static boolean isValidMac(final String mac) {
        if (!TextUtils.isEmpty(mac)) {
            // Six zeros in a row anywhere reject the value, so a colon-free address such as
            // 00000012abcd is invalid too.
            if (!mac.contains("00:00:00") && !mac.contains("000000")) {
                return true;
            }
        }
        return false;
    }

}
