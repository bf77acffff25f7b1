/*
 * Reads connectivity and telephony state: getNetworkConnectionState maps the active network to one
 * of this class's codes, and the other getters wrap single TelephonyManager queries.
 * getNetWorkInfo calls each getter in turn and joins the results into one labelled text block,
 * showing connection state, network type and phone type as raw numbers. A null Context or absent
 * service falls back to 0, null or the text "null", depending on the getter.
 */
package com.zalnolio.cloudcc.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

@SuppressLint("NewApi")
public class NetWorkInfo {

    /**
     * 无网络连接
     */
    public static final int NETWORK_STATE_NO_ACCESS = 0;

    /**
     * 连接的是移动网络
     */
    public static final int NETWORK_CONNECTION_TYPE_MOBILE = 1;

    /**
     * 连接的WIFI
     */
    public static final int NETWORK_CONNECTION_TYPE_WIFI = 2;

    /**
     * 其他接入方式
     */
    public static final int NETWORK_CONNECTION_TYPE_OTHER = 3;

    /**
     * 2G网络
     */
    public static final int NETWORK_CONNECTION_TYPE_MOBILE_2G = 4;

    /**
     * 3G网络
     */
    public static final int NETWORK_CONNECTION_TYPE_MOBILE_3G = 5;

    /**
     * 获取网络连接状态
     *
     * @param context
     * @return network state type
     */
    public static int getNetworkConnectionState(final Context context) {
        if (context == null)
            return NETWORK_STATE_NO_ACCESS;
        final ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // A missing active network and one that is present but not connected both count as no
        // access.
        if ((networkInfo == null) || (!networkInfo.isConnected()))
            return NETWORK_STATE_NO_ACCESS;

        // get the type of network being used
        switch (networkInfo.getType()) {
            // 当前网络是移动网络
            case ConnectivityManager.TYPE_MOBILE:
                // Every inner branch returns, so control never falls through into the Wi-Fi case
                // below.
                switch (networkInfo.getSubtype()) {
                    // 当前是移动2G网络
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return NETWORK_CONNECTION_TYPE_MOBILE_2G;

                    // 当前是移动3G网络
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return NETWORK_CONNECTION_TYPE_MOBILE_3G;

                    // Any mobile subtype not listed above, LTE for instance, gets the plain mobile
                    // code instead of a generation code.
                    default:
                        return NETWORK_CONNECTION_TYPE_MOBILE;
                }

            // 当前网络是WIFI
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_CONNECTION_TYPE_WIFI;

            // 其他网络(移动网络和WIFI网络外的网络接入方式)
            default:
                // Any connected type other than mobile and Wi-Fi, such as Ethernet, maps to OTHER.
                return NETWORK_CONNECTION_TYPE_OTHER;
        }
    }

    public static int getMobileNetworkType(final Context context) {
        if (context == null)
            return 0;
        final TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
            return 0;
        // Returns the raw TelephonyManager network-type constant; the fallback 0 equals
        // NETWORK_TYPE_UNKNOWN.
        return manager.getNetworkType();
    }

    public static int getMobilePhoneType(final Context context) {
        if (context == null)
            return 0;
        final TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
            return 0;
        // The fallback 0 equals TelephonyManager.PHONE_TYPE_NONE.
        return manager.getPhoneType();
    }

    public static String getDeviceId(final Context context) {
        if (context == null)
            return null;
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return null;
        // Unlike InfoUtil.getDeviceId, a missing context or service gives a null reference here.
        // Only a null id gives the text "null", and an empty id passes through unchanged.
        return tm.getDeviceId() == null ? "null" : tm.getDeviceId();
    }

    public static String getPhoneNumber(final Context context) {
        if (context == null)
            return null;
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return null;
        // The line number is returned as reported, without the "null" fallback that some other
        // getters apply.
        return tm.getLine1Number();
    }

    public static String getOperatorName(final Context context) {
        if (context == null)
            return "null";
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return "null";
        String name = null;
        final int simState = tm.getSimState();
        // When the SIM is not ready, name stays a null reference. When it is ready, the SIM
        // operator name is preferred, then the network operator name, then the text "null".
        if (simState == TelephonyManager.SIM_STATE_READY) {
            name = tm.getSimOperatorName();
            if (TextUtils.isEmpty(name))
                name = tm.getNetworkOperatorName();
            if (TextUtils.isEmpty(name))
                name = "null";
        }
        return name;
    }

    public static String getNetWorkInfo(final Context context) {
        if (context == null)
            return null;

        final StringBuilder sb = new StringBuilder();
        sb.append("NetWork Information:\n");
        sb.append("Network Connection:" + getNetworkConnectionState(context)
                + "\n");
        sb.append("Network Type:" + getMobileNetworkType(context) + "\n");
        sb.append("Network Model:" + getMobilePhoneType(context) + "\n");
        // A null from getDeviceId or getPhoneNumber is appended as the text "null" by string
        // concatenation.
        sb.append("Device ID:" + getDeviceId(context) + "\n");
        sb.append("Phone Number:" + getPhoneNumber(context) + "\n");
        // The last entry gets no trailing newline.
        sb.append("Operator:" + getOperatorName(context));

        return sb.toString();
    }
}
