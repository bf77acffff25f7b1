/*
 * Shows long, screen-centred toasts through one shared static slot. Each call cancels the toast it
 * last showed before creating the next, so rapid calls replace the visible message instead of
 * queueing behind it.
 */
package com.zalnolio.cloudcc.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Holds the last toast so the next call can cancel it. Both overloads build toasts from the
     * application context, so keeping one in a static field does not hold on to an Activity.
     */
    private static Toast toast = null;
    //显示toast提示用户
    public static void showToast(Context context, int resId){
        if(context == null) return;
        // Cancels the previous toast first, so only the newest message stays on screen.
        if(toast != null)toast.cancel();
        toast = Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);  //设置toast悬浮在屏幕中心
        toast.show();
    }

    //显示toast提示用户
    public static void showToast(Context context, String info){
        if(context == null) return;
        if(toast != null)toast.cancel();
        toast = Toast.makeText(context.getApplicationContext(), info, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);  //设置toast悬浮在屏幕中心
        toast.show();
    }
}
