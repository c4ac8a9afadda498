/*
 * Resolves the device's IPv4 address as a dotted string. When Wi-Fi is connected it reads the
 * Wi-Fi connection info; otherwise it scans the network interfaces.
 */
package com.aldelin.linkage.widget;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.aldelin.linkage.App;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class IpAddressUtils {

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
	 * none exists or the enumeration throws.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// 如果不是回环地址
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ignore) {
		}
		return null;
	}

	/**
	 * 将得到的int类型的IP转换为String类型
	 *
	 * @param ip
	 * @return
	 */
	public static String intToIp(int ip) {
		// The lowest byte becomes the first octet, so 0x0100A8C0 yields 192.168.0.1. Masking with
		// 0xff also drops the sign bits that >> copies in for negative values.
		StringBuilder sb = new StringBuilder();
		sb.append(ip & 0xff).append(".");
		sb.append((ip >> 8) & 0xff).append(".");
		sb.append((ip >> 16) & 0xff).append(".");
		sb.append((ip >> 24) & 0xff);
		return sb.toString();
	}
	/**
	 * 获取连接的WIFI的IP地址
	 *
	 * @param context
	 *            上下文
	 * @return
	 */
	public static String getWifiIpAddress(Context context) {
		// On any exception the result is an error message followed by the exception text rather
		// than an address, so callers cannot assume a dotted form.
		String ipString = "";
		try {
			// 获取wifi服务
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ip = wifiInfo.getIpAddress();
			ipString = intToIp(ip);
		} catch (Exception e) {
			ipString = " 获取IP出错鸟!!!!请保证是WIFI,或者请重新打开网络!\n" + e.getMessage();
		}
		return ipString;
	}

	public static String getCurrentIpAddress() {
		ConnectivityManager manager = (ConnectivityManager) App.getInstance()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Wi-Fi state decides the source; when Wi-Fi is not connected, the interface scan may
		// return another interface's address or null.
		if(info.isConnected())
            return getWifiIpAddress(App.getInstance());
        else
            return getLocalIpAddress();
    }

}
