package com.zalnolio.cloudcc.utils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;

public class DeviceInfo {
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return InfoUtil.getModel();
    }

    public static String getBTMac() {
        return InfoUtil.getBTMac();
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 系统版本号(固件版本)
     */
    public static String getDeviceVersion() {
        return Build.DISPLAY;
    }

    /**
     * 屏幕宽高,像素
     */
    public static Point getDisplaySize(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    /**
     * 屏幕对角线尺寸,英寸
     */
    public static double getScreenSize(final Context context) {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final double x = dm.widthPixels / (double) dm.xdpi;
        final double y = dm.heightPixels / (double) dm.ydpi;
        return Math.sqrt(x * x + y * y);
    }
}
