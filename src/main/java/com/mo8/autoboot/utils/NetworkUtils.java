/*
 * Gathers device network facts and switches connectivity on Android. initNetworkUtils runs once
 * per process. It caches the WifiManager and ConnectivityManager in static fields and fills the
 * static carrier, mac and imei strings. getCarrier maps the SIM or network operator code to a
 * short carrier number and keeps it in the carrier field. isConnected and getNetworkType look up
 * the ConnectivityManager on each call. openConnectivity and disconnect rely on the cached
 * managers: they switch Wi-Fi directly and mobile data through reflected ConnectivityManager
 * methods.
 */
package com.mo8.autoboot.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.mo8.download.common.StringUtils;

import java.lang.reflect.Method;

public class NetworkUtils {

	private static NetworkUtils instance = new NetworkUtils();
	private static WifiManager wifiManager;
	private static ConnectivityManager manager;
	/**
	 * Set by the first call that has a non-null context; every later call to initNetworkUtils does
	 * nothing, even with a different context.
	 */
	private static boolean isInit = false;
	public static String carrier = "";
	public static String mac = "";
	public static String imei = "";

	public static NetworkUtils getInstance() {
		if (instance == null) {
			instance = new NetworkUtils();
		}
		return instance;
	}

	public void initNetworkUtils(Context context) {
		if (!isInit && context != null) {
			wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			manager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Fills the static carrier field before the MAC address and device ID are read.
			getCarrier(context);
			mac += wifiManager.getConnectionInfo().getMacAddress();
			TelephonyManager telephonyManager = null;
			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (null != telephonyManager) {
				imei += telephonyManager.getDeviceId();
			}
			isInit = true;

		}
	}

	/**
	 * Every path below leaves a non-empty value, including "0", so the telephony lookup runs only
	 * on the first call that completes; later calls return the cached string.
	 */
	public static String getCarrier(Context context) {
		if (!StringUtils.isEmpty(carrier)) {
			return carrier;
		}
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (null != telephonyManager) {
			// CDMA phones read the operator code from the registered network and other phones read
			// it from the SIM. If the SIM is not ready, carrier keeps its empty value and the
			// conversion below turns it into "0".
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
					&& telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				carrier = telephonyManager.getNetworkOperator();
			} else if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
				carrier = telephonyManager.getSimOperator();
			}
			carrier = analysisMCCMNCInfo();
		} else {
			carrier = "0";
		}
		return carrier;
	}

	// 将MCC+MNC转换为运营商编号，非中国运营商时原样返回
	private static String analysisMCCMNCInfo() {
		if (carrier == null || "".equals(carrier)) {
			return "0";
		} else {
			// The first three digits are the country code and the rest the network code. "46001"
			// gives mcc 460 and mnc 1, so carrier becomes "2"; "46011" matches no case and is
			// returned unchanged.
			int mcc = Integer.valueOf(carrier.substring(0, 3));
			int mnc = Integer.valueOf(carrier.substring(3));
			switch (mcc) {
			case 460:
				switch (mnc) {
				case 0:
				case 2:
				case 7:
					carrier = "1";// 中国移动
					break;
				case 1:
				case 6:
					carrier = "2";// 中国联通
					break;
				case 3:
				case 5:
					carrier = "3";// 中国电信
					break;
				case 4:
					carrier = "0";
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
		return carrier;
	}

	// 得到当前连接是否正常
	public static boolean isConnected(Context context) {
		// Stays false when context is null or there is no active network.
		boolean connected = false;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				connected = info.isConnected();
			}
		}
		return connected;
	}

	/**
	 * 得到当前网络类型(NetworkInfo.getType())，没有网络返回-1
	 * 
	 * @param context
	 * @return
	 */
	public static int getNetworkType(Context context) {
		int cType = -1;
		if (context != null) {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null) {
				cType = info.getType();
			}
		}
		return cType;
	}

	/**
	 * 1.开启网络<br>
	 * 2.type : 0,移动网络;1WIFI
	 */
	public void openConnectivity(int type) {
		// The mobile-data path calls the cached ConnectivityManager, so initNetworkUtils must have
		// run first; without it the Wi-Fi path silently does nothing.
		if (type == ConnectivityManager.TYPE_MOBILE) {
			boolean enabled = isMobileEnabled("getMobileDataEnabled");
			if (!enabled) {
				setMobileEnabled("setMobileDataEnabled", true);
				enabled = isMobileEnabled("getMobileDataEnabled");
			}
		} else if (type == ConnectivityManager.TYPE_WIFI) {
			if (wifiManager != null) {
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}

			}
		}
	}

	public void disconnect(int type) {
		if (type == ConnectivityManager.TYPE_MOBILE) {
			boolean enabled = isMobileEnabled("getMobileDataEnabled");
			if (enabled) {
				setMobileEnabled("setMobileDataEnabled", false);
			}
		} else if (type == ConnectivityManager.TYPE_WIFI) {
			if (wifiManager != null) {
				if (wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(false);
				}

			}
		}
	}

	/**
	 * A null parameter-type array looks up the method that takes no arguments. Any reflection
	 * failure, including a missing method, is printed and reported as false.
	 */
	private boolean isMobileEnabled(String methodName) {
		Class cmClass = manager.getClass();
		Class[] argClasses = null;
		Object[] argObject = null;
		Boolean isOpen = false;
		try {
			Method method = cmClass.getMethod(methodName, argClasses);// 反射调用methodName方法
			isOpen = (Boolean) method.invoke(manager, argObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isOpen;
	}

	/**
	 * Looks up the overload that takes a primitive boolean. isEnable is boxed for invoke, and any
	 * failure is only printed.
	 */
	private void setMobileEnabled(String methodName, boolean isEnable) {
		Class cmClass = manager.getClass();
		Class[] argClasses = new Class[1];
		argClasses[0] = boolean.class;
		try {
			Method method = cmClass.getMethod(methodName, argClasses);
			method.invoke(manager, isEnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
