package net.hanyou.util;

import android.graphics.Bitmap;

/**
 * The same loader as net.velsaro.app.common.BitmapManager, under the name the history screens use.
 */
public class BitmapManager extends net.velsaro.app.common.BitmapManager {
	public BitmapManager(Bitmap defaultBmp) {
		super(defaultBmp);
	}
}
