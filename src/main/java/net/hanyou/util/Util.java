package net.hanyou.util;

import android.content.Context;
import android.widget.Toast;

public class Util {
	public static void toastS(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void toastS(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
