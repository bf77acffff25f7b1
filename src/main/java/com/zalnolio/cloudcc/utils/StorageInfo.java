/*
 * Reports device storage sizes. The internal data partition is measured with StatFs, and other
 * storage volumes are found by reflectively calling StorageManager and StorageVolume methods that
 * are not in the public SDK. The internal measurements come in pairs: one returns a formatted
 * string and one returns raw bytes, and both compute block count times block size with 0 on any
 * failure. getExternalStorageValues walks the volume list, skips emulated volumes and flattens
 * each remaining volume into a total/available pair. getStorageInfo then reads those values two at
 * a time to build a text report. Reflection failures are printed and turn into empty arrays, empty
 * paths or false rather than exceptions.
 */
package com.zalnolio.cloudcc.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.text.format.Formatter;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageInfo {
    /**
     * 获取内部存储总大小(格式化字符串).
     * @param context
     */
    @SuppressLint("NewApi")
    public static String getInternalTotalSize(Context context){
        // Returns "0" early because the formatter below needs a context.
        if(context == null){
            return "0";
        }

        File pathFile=Environment.getDataDirectory();
        // Initialised to 0 so the product below is defined on every path. totalBlocks instead gets
        // a value in each branch.
        long blockSize = 0;
        long totalBlocks;
        if(pathFile !=null && context != null){
            Log.d("zalnolio","getInternalTotalSize " + pathFile.getPath());
            StatFs statFs = null;
            try{
                statFs=new StatFs(pathFile.getPath());
                // The int results of getBlockSize and getBlockCount are held in long variables, so
                // the product is computed in long. For example, 4096-byte blocks times 1,000,000
                // blocks gives 4,096,000,000 bytes, which is more than an int can hold.
                blockSize = statFs.getBlockSize();
                totalBlocks = statFs.getBlockCount();
            }catch(Exception e){
                totalBlocks = 0;
                Log.e("zalnolio","getInternalTotalSize error:" + e.getMessage());
            }
        }else{
            totalBlocks = 0;
        }
        long totalAll=totalBlocks* blockSize;
        // Converts the byte count into a localized size string with units, using the application
        // context.
        return Formatter.formatFileSize(context.getApplicationContext(), totalAll);
    }

    @SuppressLint("NewApi")
    public static long getInternalTotalSizeLong(Context context){
        File pathFile=Environment.getDataDirectory();
        long blockSize = 0;
        long totalBlocks;
        if(pathFile != null && context != null){
            Log.d("zalnolio","getInternalTotalSizeLong " + pathFile.getPath());
            StatFs statFs = null;
            try{
                statFs=new StatFs(pathFile.getPath());
                blockSize = statFs.getBlockSize();
                totalBlocks = statFs.getBlockCount();
            }catch(Exception e){
                totalBlocks = 0;
                Log.e("zalnolio","getInternalTotalSizeLong error:" + e.getMessage());
            }
        }else{
            totalBlocks = 0;
        }
        return totalBlocks* blockSize;
    }

    /**
     * 获取外部的存储路径.
     * @return
     */
    public static String[] getExternalStoragePaths(Context context){
        if(context==null){
            return new String[0];
        }
        String[] pathList=new String[0];
        StorageManager manager=(StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Method method=null;
        try {
            // getMethod finds only public methods, including inherited ones.
            method = manager.getClass().getMethod("getVolumePaths");
            if (method != null) {
                pathList = (String[]) method.invoke(manager);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return pathList;
    }

    /**
     * 获取卷列表.
     */
    public static Object[] getStorageVolumeList(Context context){
        if(context == null){
            // Returns an empty array so callers can check its length without a null check.
            return new String[0];
        }
        Object[] volumes=new String[0];
        StorageManager manager=(StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Method method=null;
        try {
            method = manager.getClass().getMethod("getVolumeList");
            if (method != null) {
                volumes = (Object[]) method.invoke(manager);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return volumes;
    }

    /**
     * 获取方法.
     */
    public static Method getStorageVolumeMethod(String name){
        Class c;
        Method method=null;
        try {
            c = Class.forName("android.os.storage.StorageVolume");
            if(c!=null){
                // getMethod(name) without parameter types matches only the overload that takes no
                // arguments.
                method=c.getMethod(name);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return method;
    }

    /**
     * 获取路径.
     */
    public static String getStorageVolumePath(Object object){
        if(object==null){
            return "";
        }
        // Returns "" when the object is null, the method cannot be found or the call fails.
        Method method=getStorageVolumeMethod("getPath");
        String path="";
        if(method!=null){
            try {
                path=(String) method.invoke(object);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * 判断是否是主存储卷.
     */
    public static boolean isPrimaryStorageVolume(Object object){
        if(object==null){
            return false;
        }
        Method method=getStorageVolumeMethod("isPrimary");
        boolean isPrimary=false;
        if(method!=null){
            try {
                // The boxed Boolean result is unboxed by the cast. The method lookup uses the
                // StorageVolume class, so the object must be an instance of it or invoke throws
                // IllegalArgumentException, which is caught here.
                isPrimary=(boolean) method.invoke(object);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return isPrimary;
    }

    /**
     * 判断是仿真的sd卡.
     */
    public static boolean isEmulatedStorageVolume(Object object){
        if(object==null){
            return false;
        }
        Method method=getStorageVolumeMethod("isEmulated");
        boolean isEmulated=false;
        if(method!=null){
            try {
                isEmulated=(boolean) method.invoke(object);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return isEmulated;
    }

    /**
     * 遍历非仿真的存储卷, 依次返回每个卷的总大小和可用大小.
     * @param context
     */
    public static long[] getExternalStorageValues(Context context){
        Object[] listObjects=getStorageVolumeList(context);

        long[] values=new long[0];
        if(listObjects!=null&&listObjects.length>0){
            List<Long> list = new ArrayList<Long>();

            for(Object o:listObjects){
                // Null entries and volumes reporting themselves as emulated are skipped. A failed
                // emulation check returns false, so such a volume is still measured.
                if(o!=null&&!isEmulatedStorageVolume(o)){
                    String path=getStorageVolumePath(o);
                    Log.d("zalnolio","storage volume path is " + path);
                    StatFs statFs;
                    try{
                        // StatFs throws for a path it cannot stat, such as the "" produced by a
                        // failed path lookup. That volume is then skipped.
                        statFs = new StatFs(path);
                    }catch(Exception e){
                        Log.e("zalnolio",""+e.getMessage());
                        continue;
                    }
                    // 总的块数
                    long allBlocks = statFs.getBlockCount();
                    // Volumes reporting zero blocks are left out. Each volume adds its two entries
                    // together, so the list length stays even, as getStorageInfo requires.
                    if(allBlocks!=0){
                        list.add(allBlocks * statFs.getBlockSize());
                        // The cast to long happens before the multiplication. Otherwise 2,000,000
                        // available blocks times 4096 bytes, which is 8,192,000,000, would
                        // overflow int. The total on the line above is already long because
                        // allBlocks is long.
                        list.add((long)statFs.getAvailableBlocks()*statFs.getBlockSize());
                    }
                }
            }

            // Copies the boxed list into the primitive long[] that callers receive.
            Long[] arr=new Long[list.size()];
            list.toArray(arr);
            values=new long[arr.length];
            int m=0;
            for(long v:arr){
                values[m]=v;
                m++;
            }
            return values;
        }

        return values;
    }

    @SuppressLint("NewApi")
    public static String getInternalAvailableSize(Context context){
        if(context == null){
            return "0";
        }
        File pathFile=Environment.getDataDirectory();
        long blockSize = 0;
        long availableBlocks;
        if(pathFile != null && context != null){
            Log.d("zalnolio","data directory is " + pathFile.getPath());
            StatFs statFs = null;
            try{
                statFs=new StatFs(pathFile.getPath());
                blockSize = statFs.getBlockSize();
                availableBlocks = statFs.getAvailableBlocks();
            }catch(Exception e){
                availableBlocks = 0;
                Log.e("zalnolio","get data direcotory error:" + e.getMessage());
            }
        }else{
            availableBlocks = 0;
        }
        long availableAll=availableBlocks* blockSize;
        return Formatter.formatFileSize(context.getApplicationContext(), availableAll);
    }

    @SuppressLint("NewApi")
    public static long getInternalAvailableSizeLong(Context context) {
        File pathFile=Environment.getDataDirectory();
        long blockSize = 0;
        long availableBlocks;
        if(pathFile != null && context != null){
            Log.d("zalnolio","longsize data directory is " + pathFile.getPath());
            StatFs statFs = null;
            try{
                statFs=new StatFs(pathFile.getPath());
                blockSize = statFs.getBlockSize();
                availableBlocks = statFs.getAvailableBlocks();
            }catch(Exception e){
                availableBlocks = 0;
                Log.e("zalnolio","get data direcotory long size error:" + e.getMessage());
            }
        }else{
            availableBlocks = 0;
        }
        return availableBlocks* blockSize;
    }

    /**
     * Returns storage details.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static String getStorageInfo(Context context){
        if(context == null){
            return "";
        }
        StringBuilder stringBuilder=new StringBuilder();
        stringBuilder.append("Storage Information:");
        stringBuilder.append('\n');

        stringBuilder.append("Internal Storage Total Size: ");
        stringBuilder.append(getInternalTotalSize(context));
        stringBuilder.append('\n');

        stringBuilder.append("Internal Storage Available Size: ");
        stringBuilder.append(getInternalAvailableSize(context));
        stringBuilder.append('\n');

        long[] arr=getExternalStorageValues(context);
        if(arr!=null&&arr.length>0){
            // Each volume occupies two slots, so arr.length/2 is the volume count. Index i*2 holds
            // the total and i*2+1 the available size. An array of four values prints SDCard0 and
            // SDCard1. Labels count from 0 over qualifying volumes only, so skipped volumes leave
            // no gaps in the numbering.
            int length=arr.length/2;
            for(int i=0;i< length;i++){
                stringBuilder.append("SDCard"+i+":");
                stringBuilder.append('\n');
                long totalSize=arr[i*2];
                long availableSize=arr[i*2+1];
                stringBuilder.append("Total Size:" + Formatter.formatFileSize(context, totalSize));
                stringBuilder.append('\n');
                stringBuilder.append("Available Size:" + Formatter.formatFileSize(context, availableSize));
                stringBuilder.append('\n');
            }
        }

        return stringBuilder.toString();
    }
}
