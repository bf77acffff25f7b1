package net.tortavia.app.ui;

import android.app.Activity;
import android.content.Intent;

/**
 * The tab host: needBackKey is true while a page (the family menu) wants the BACK key itself.
 */
public class MainHost extends Activity {
	static boolean needBackKey;

	public interface OnTabActivityResultListener {
		void onTabActivityResult(int requestCode, int resultCode, Intent data);
	}
}
