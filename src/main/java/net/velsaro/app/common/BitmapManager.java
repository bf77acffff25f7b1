package net.velsaro.app.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images from URLs into ImageViews in the background, showing the default image meanwhile.
 * Loaded images are kept in memory by URL for all managers.
 */
public class BitmapManager {
	private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private final Bitmap defaultBmp;

	public BitmapManager(Bitmap defaultBmp) {
		this.defaultBmp = defaultBmp;
	}

	/** The view keeps the URL as its tag, so only the last URL asked for lands in it. */
	public void loadBitmap(final String url, final ImageView imageView) {
		imageView.setTag(url);
		Bitmap bitmap = url == null ? null : cache.get(url);
		imageView.setImageBitmap(bitmap != null ? bitmap : defaultBmp);
		if (bitmap != null || StringUtils.isEmpty(url)) {
			return;
		}
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap loaded = BitmapFactory.decodeStream(in);
					in.close();
					if (loaded != null) {
						cache.put(url, loaded);
						handler.post(new Runnable() {
							public void run() {
								if (url.equals(imageView.getTag())) {
									imageView.setImageBitmap(loaded);
								}
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
