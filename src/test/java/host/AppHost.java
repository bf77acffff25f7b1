/*
 * Starts the host app as a device would and records what it shows. It stores a login uid in the
 * default SharedPreferences, resolves the launcher activity from the package manager's launch
 * intent, and runs that activity through Robolectric's full setup. It pumps the main looper until
 * the temperature view is filled, then prints every visible non-empty text and renders the decor
 * view into a PNG with native graphics.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import jk.tortavia.com.cn.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.HttpStandIn;

/**
 * The app's start, as the host does it: the manifest's Application, then its launcher activity, against the HTTP
 * stand-in, with the uid a login would leave (-Duid=..., default 1001). Prints the texts on screen and writes
 * target/screen.png. Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
	@Test
	public void start() throws Exception {
		HttpStandIn.start();
		// Integer.getInteger reads the uid system property and falls back to 1001 when it is unset
		// or not a number.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("login_uid", Integer.getInteger("uid", 1001)).commit();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		TextView temperature = activity.findViewById(R.id.family_tv_temperature);
		// Runs at most 100 rounds of idle plus a 100 ms sleep, about ten seconds. It stops early
		// once the temperature text is non-empty and carries on even if the text never fills.
		for (int i = 0; i < 100 && temperature.length() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// One last idle lets work posted by the final reply run before the screen is read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + cls.getName() + " (" + RuntimeEnvironment.getApplication().getClass().getName() + ")");
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		// mkdirs creates target if it does not exist yet.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen: " + png.getAbsolutePath());
	}

	private static void print(View view) {
		// A view that is INVISIBLE or GONE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and other TextView subclasses print too, and children are visited depth-first in
		// order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
