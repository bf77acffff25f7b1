/*
 * Reports device memory both as raw bytes and as a size string from Formatter.formatFileSize.
 * Available memory comes from ActivityManager.MemoryInfo.availMem and total memory from the first
 * line of /proc/meminfo. getMemInfo joins the two formatted values into a short text report, and a
 * null Context gives an empty string or 0.
 */
package com.zalnolio.cloudcc.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class MemInfo {
    /**
     * 获取当前可用内存，返回格式化后的大小字符串。
     * 
     * @param context
     *            可传入应用程序上下文。
     * @return 当前可用内存。
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static String getAvailMemory(final Context context) {
        if (context == null)
            return "";
        final ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills mi in place, so availMem is only meaningful after this call.
        am.getMemoryInfo(mi);
        return Formatter.formatFileSize(context.getApplicationContext(),
                mi.availMem);
    }

    public static long getAvailMemoryLong(final Context context) {
        if (context == null)
            return 0;
        final ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static String getTotalMemory(final Context context) {
        if (context == null)
            return "";
        long memTotal = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            final String memInfo = reader.readLine();
            // The first line has the form "MemTotal: 2048000 kB", so the whitespace split puts the
            // kB count at index 1. Multiplying by 1024 gives bytes, 2097152000 in this example.
            if (memInfo != null)
                memTotal = Long.valueOf(memInfo.split("\\s+")[1]) * 1024;
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            // The reader is closed whether or not reading succeeded. After an IOException,
            // memTotal stays 0 and that zero is still formatted and returned.
            if (reader != null)
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
        }
        return Formatter.formatFileSize(context.getApplicationContext(),
                memTotal);
    }

    public static long getTotalMemoryLong(final Context context) {
        long memTotal = 0;
        if (context == null)
            return memTotal;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            final String memInfo = reader.readLine();
            // This is the same parse as getTotalMemory, returning raw bytes instead of a formatted
            // string, and 0 on a read failure.
            if (memInfo != null)
                memTotal = Long.valueOf(memInfo.split("\\s+")[1]) * 1024;
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
        }
        return memTotal;
    }

    public static String getMemInfo(final Context context) {
        if (context == null)
            return "";
        final StringBuilder memInfo = new StringBuilder();
        memInfo.append("Memeory Information:\n");
        // Total is listed before available, and both values arrive already formatted.
        memInfo.append("Total Memory: " + getTotalMemory(context) + "\n");
        memInfo.append("Avail Memory: " + getAvailMemory(context) + "\n");
        return memInfo.toString();
    }
}
