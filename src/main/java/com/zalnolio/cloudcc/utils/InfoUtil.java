/*
 * Provides static helpers for the client: conversions between primitives and byte arrays, hex and
 * MD5 encoding, a check on dotted IPv4 strings, and lookups of device, network-address and package
 * details. The integer converters put the most significant byte first, so shortToBytes, intToBytes
 * and longToBytes pair with bytesToShort, bytesToInt and bytesToLong; doubleToBytes alone writes
 * the least significant byte first. Several lookups return the literal text "null" instead of a
 * null reference when a Context, service or value is missing. getMD5Id hashes a concatenation of
 * such lookups, so that text can become part of the hashed input.
 */
package com.zalnolio.cloudcc.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InfoUtil {
    public static final String PRE_NAME = "login_info";
    public static final String SERVER_IP = "server_ip";
    public static final String PROVIDER = "provider";
    public static final String PROVIDERS = "providers";
    public static final String VERSION = "1.0";
    public static final int HEART_TIMER_DELAY = 1000;
    public static final int HEART_TIMER_PERIOD = 60000;

    public static boolean isAvailableIp(final String ip) {
        final String regex = "^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])$";
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(ip);
        return matcher.matches(); // 返回true或false
    }

    public static String getDeviceId(final Context context) {
        if (context == null)
            return "null";
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return "null";
        // The same "null" text covers a missing Context, a missing telephony service and a null or
        // empty id, so callers cannot tell these cases apart.
        if (TextUtils.isEmpty(tm.getDeviceId()))
            return "null";
        return tm.getDeviceId();
    }

    /**
     * Pads with NUL characters until the encoded length reaches destLen, using the platform
     * default charset: for "ab" and destLen 5 the loop adds three NULs and returns 5 bytes. Input
     * already at or over destLen is returned whole, not cut, and a null src becomes destLen NULs.
     */
    public static byte[] stringToBytes(final String src, final int destLen) {
        String res = src == null ? "" : src;
        final int len = res.getBytes().length;
        for (int i = 0; i < destLen - len; i++)
            res += "\0";
        return res.getBytes();
    }

    public static byte[] shortToBytes(final short s) {
        final byte[] bytes = new byte[2];
        for (int i = 0; i < bytes.length; i++) {
            // Index 0 takes the bits shifted down by 8 and index 1 the low byte, so 0x1234 becomes
            // {0x12, 0x34}.
            final int offset = (bytes.length - 1 - i) * 8;
            bytes[i] = (byte) ((s >>> offset) & 0xFF);
        }
        return bytes;
    }

    public static byte[] intToBytes(final int value) {
        int res = value;
        final byte[] src = new byte[4];
        // Filling from the last index while shifting right puts the most significant byte first,
        // so 0x01020304 gives {1, 2, 3, 4}. The sign-extending shift is harmless because each
        // round keeps only the low 8 bits.
        for (int i = src.length - 1; i >= 0; i--) {
            src[i] = Integer.valueOf(res & 0xFF).byteValue(); // 强制转型
            res >>= 8;
        }
        return src;
    }

    public static byte[] doubleToBytes(final double value) {
        long longFromDouble = Double.doubleToLongBits(value);
        final byte[] dst = new byte[8];
        // This loop writes the lowest byte of the IEEE 754 bit pattern at index 0. So 1.0 (bits
        // 0x3FF0000000000000) yields 0xF0 at index 6 and 0x3F at index 7, with zeros elsewhere.
        for (int i = 0; i < dst.length; i++) {
            dst[i] = Long.valueOf(longFromDouble).byteValue();// 得到最低的8位
            longFromDouble >>= 8;
        }
        return dst;
    }

    public static byte[] longToBytes(final long x) {
        final byte[] buffer = new byte[8];
        buffer[7] = (byte) (x & 0xff);
        buffer[6] = (byte) ((x >> 8) & 0xff);
        buffer[5] = (byte) ((x >> 16) & 0xff);
        buffer[4] = (byte) ((x >> 24) & 0xff);
        buffer[3] = (byte) ((x >> 32) & 0xff);
        buffer[2] = (byte) ((x >> 40) & 0xff);
        buffer[1] = (byte) ((x >> 48) & 0xff);
        buffer[0] = (byte) ((x >> 56) & 0xff);
        return buffer;
    }

    /** 字节转short */
    public static short bytesToShort(final byte[] bytes, final int pos) {
        // Reads bytes[pos] as the high byte and bytes[pos + 1] as the low one, so {0x12, 0x34} at
        // pos 0 gives 0x1234. The short cast drops the high byte's sign extension.
        return (short) ((bytes[pos + 1] & 0xff) | (bytes[pos + 0] << 8));
    }

    /** 字节转int */
    public static int bytesToInt(final byte[] pData, final int source) {
        final byte[] buffer = new byte[4];
        // Copies pData[source] through pData[source + 3] in order, and the return assembles them
        // most significant first, so {0, 0, 1, 2} at source 0 gives 258. pData needs at least
        // source + 4 elements.
        for (int i = buffer.length - 1, j = source + buffer.length - 1; i >= 0; i--, j--) {
            if (j >= source)
                buffer[i] = pData[j];
            else
                buffer[i] = 0;
        }
        return (((buffer[0] & 255) << 24) + ((buffer[1] & 255) << 16)
                + ((buffer[2] & 255) << 8) + ((buffer[3] & 255) << 0));
    }

    // 字节数组转long
    public static long bytesToLong(final byte[] b) {
        // Each byte is widened with 0xFFL before shifting, so a negative byte cannot sign-extend
        // into the higher bits. b[0] is the most significant byte, which makes this the inverse of
        // longToBytes.
        return ((b[0] & 0xFFL) << 56) | ((b[1] & 0xFFL) << 48)
                | ((b[2] & 0xFFL) << 40) | ((b[3] & 0xFFL) << 32)
                | ((b[4] & 0xFFL) << 24) | ((b[5] & 0xFFL) << 16)
                | ((b[6] & 0xFFL) << 8) | ((b[7] & 0xFFL) << 0);
    }

    public static String getLocalIpv4Address() {
        try {
            for (final Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                final NetworkInterface intf = en.nextElement();
                for (final Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback IPv4 address in enumeration order, so with
                    // several active interfaces that order decides. The result is null when no
                    // such address is found or enumeration throws.
                    if (!inetAddress.isLoopbackAddress()
                            && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (final SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getLocalIpv6Address() {
        try {
            for (final Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();) {
                final NetworkInterface intf = en.nextElement();
                for (final Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    final InetAddress inetAddress = enumIpAddr.nextElement();
                    // There is no address-family check, so this returns the first non-loopback
                    // address of either family, whichever the enumeration yields first.
                    if (!inetAddress.isLoopbackAddress())
                        return inetAddress.getHostAddress().toString();
                }
            }
        } catch (final SocketException ex) {
            Log.e("xxx", ex.toString());
        }
        return null;
    }

    public static void printHexString(final byte[] b, final int length) {
        for (int i = 0; i < length; i++) {
            final String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                String.valueOf('0');
            }
        }
    }

    /**
     * Masks to 0–65535, so (short) -1 gives 65535.
     */
    public static int getUnsignedShort(short data) {
        return data & 0xffff;
    }

    /**
     * Callers must check for null, returned whenever the storage state is anything other than
     * MEDIA_MOUNTED.
     */
    public static File getSDFile() {
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory();
        }
        return null;
    }

    /**
     * 获取本机ip地址对应的mac地址
     */
    @SuppressLint("NewApi")
    public static String getLocalMacAddressFromIp() {
        // The lookup goes through getLocalIpv4Address, so this is the hardware address of the
        // interface carrying the first non-loopback IPv4 address. Any exception along the way
        // leaves the empty string as the result.
        String strMacAddr = "";
        try {
            // 获取网卡，获取地址
            final byte[] b = NetworkInterface.getByInetAddress(
                    InetAddress.getByName(getLocalIpv4Address()))
                    .getHardwareAddress();
            strMacAddr = byte2Hex(b);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return strMacAddr;
    }

    public static String byte2Hex(final byte[] b) {
        final StringBuffer sb = new StringBuffer(b.length);
        String tmp = "";
        for (int n = 0; n < b.length; n++) {
            // 整数转成十六进制表示
            tmp = Integer.toHexString(b[n] & 0XFF);
            // Single-digit values get a leading zero, so each byte becomes exactly two lowercase
            // hex digits with no separators: {0x0A, 0xFF} gives "0aff".
            if (tmp.length() == 1)
                sb.append("0" + tmp);
            else
                sb.append(tmp);
        }
        return sb.toString();
    }

    /**
     * 获取客户端版本号
     */
    public static String getAppVersionName(final Context context) {
        if (context == null) {
            return "null";
        }

        final PackageManager packageManager = context.getPackageManager();
        if (packageManager == null)
            return "null";

        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            return "null";
        }
        if (packageInfo == null)
            return "null";

        // versionName is returned as is and may itself be null; only the earlier checks yield the
        // "null" text.
        return packageInfo.versionName;
    }

    /**
     * 获取包名
     */
    public static String getAppPackageName(final Context context) {
        if (context == null)
            return "null";
        return context.getPackageName();
    }

    /**
     * 获取应用程序名称
     */
    public static String getAppName(final Context context) {
        if (context == null)
            return "null";
        String appName = null;

        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext()
                    .getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        appName = (String) packageManager.getApplicationLabel(applicationInfo);
        return appName == null ? "null" : appName;
    }

    /**
     * 获取型号
     */
    public static String getModel() {
        final String model = Build.MODEL;
        return TextUtils.isEmpty(model) ? "null" : model;
    }

    /**
     * 获取蓝牙MAC地址
     */
    public static String getBTMac() {
        // 获取蓝牙MAC地址,需要权限BLUETOOTH
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        // The "null" text appears only when there is no default adapter; otherwise getAddress() is
        // passed through unchanged.
        return bluetoothAdapter == null ? "null" : bluetoothAdapter.getAddress();
    }

    public static final String MD5(final String str) {
        char md5String[] = null;

        final char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

        try {
            // getBytes uses the platform default charset, so the hash of non-ASCII text depends on
            // that charset. A null str throws inside the try, and the method then returns null.
            final byte[] btInput = str.getBytes();
            final MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(btInput);
            final byte[] md = mdInst.digest();
            final int j = md.length;
            md5String = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                final byte byte0 = md[i];
                // Each digest byte becomes two uppercase hex digits, high nibble first, because
                // >>> binds tighter than &. For 0xAB, the sign-extended int shifted and masked
                // gives 0xA, and the low mask gives 0xB, producing "AB"; the 16-byte digest yields
                // 32 characters.
                md5String[k++] = hexDigits[byte0 >>> 4 & 0xf];
                md5String[k++] = hexDigits[byte0 & 0xf];
            }
            return new String(md5String);
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * MD5(deviceId + model + btMac + packageName)作为ID标识符
     */
    public static String getMD5Id(final Context context) {
        final String deviceId = getDeviceId(context);
        final String model = getModel();
        final String btMac = getBTMac();
        final String packageName = getAppPackageName(context);

        // The parts are joined without separators, so any changed part changes the id, including a
        // part that falls back to the "null" text. The device id comes from this class's
        // getDeviceId.
        return MD5(deviceId + model + btMac + packageName);
    }

    /**
     * MD5(deviceId + model + btMac + packageName + salt)作为ID标识符
     */
    public static String getMD5Id(final Context context, final String salt) {
        final String deviceId = getDeviceId(context);
        final String model = getModel();
        final String btMac = getBTMac();
        final String packageName = getAppPackageName(context);
        String source = deviceId + model + btMac + packageName;
        // When TextUtil.isEmpty(salt) is true, the hashed source equals the one-argument
        // overload's, so both return the same id.
        if (!TextUtil.isEmpty(salt))
            source += salt;
        return MD5(source);
    }
}
