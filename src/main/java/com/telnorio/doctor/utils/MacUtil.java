/*
 * Produces the device's Wi-Fi hardware address as colon-separated lowercase hex, choosing its
 * source by API level, or empty text when none is found.
 */
package com.telnorio.doctor.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.NetworkInterface;
import java.net.SocketException;

public class MacUtil {

    /**
     * 设备 WiFi 的 MAC 地址 aa:bb:cc:dd:ee:ff, 没有时返回空串;
     * 6.0 起 WifiInfo 不再给出真实地址, 改读 wlan0 网卡
     */
    public static String getMac(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
        }
        // Stays null when wlan0 is absent, reports no address, or the lookup throws; all three
        // cases return "".
        byte[] address = null;
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            if (wlan != null) {
                address = wlan.getHardwareAddress();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (address == null) {
            return "";
        }
        StringBuilder mac = new StringBuilder();
        for (byte b : address) {
            if (mac.length() > 0) {
                mac.append(':');
            }
            // Formatter treats a negative byte as unsigned, so -85 becomes 171 and prints as "ab";
            // two digits keep every pair the same width.
            mac.append(String.format("%02x", b));
        }
        return mac.toString();
    }
}
