package com.zalnolio.cloudcc.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class CpuInfo {
    /**
     * "Hardware" line of /proc/cpuinfo, else its "model name" line, else Build's hardware name.
     */
    public static String getCpuHardware() {
        String hardware = null;
        String modelName = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"), 8192);
            String line;
            while ((line = reader.readLine()) != null) {
                final int colon = line.indexOf(':');
                if (colon < 0)
                    continue;
                final String key = line.substring(0, colon).trim();
                if (hardware == null && key.equals("Hardware"))
                    hardware = line.substring(colon + 1).trim();
                else if (modelName == null && key.equals("model name"))
                    modelName = line.substring(colon + 1).trim();
            }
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
        if (hardware != null)
            return hardware;
        return modelName != null ? modelName : android.os.Build.HARDWARE;
    }

    /**
     * Number of cpuN folders in /sys/devices/system/cpu, at least 1.
     */
    public static int getNumCores() {
        final File[] cpus = new File("/sys/devices/system/cpu").listFiles();
        if (cpus == null)
            return Runtime.getRuntime().availableProcessors();
        final Pattern pattern = Pattern.compile("cpu[0-9]+");
        int count = 0;
        for (final File cpu : cpus)
            if (pattern.matcher(cpu.getName()).matches())
                count++;
        return Math.max(count, 1);
    }

    /** kHz, 0 when unknown */
    public static int getMinCpuFreq() {
        return readFreq("cpuinfo_min_freq");
    }

    /** kHz, 0 when unknown */
    public static int getMaxCpuFreq() {
        return readFreq("cpuinfo_max_freq");
    }

    private static int readFreq(final String name) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(
                    "/sys/devices/system/cpu/cpu0/cpufreq/" + name));
            return Integer.parseInt(reader.readLine().trim());
        } catch (final Exception e) {
            return 0;
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
        }
    }
}
