/*
 * Checks that the app runs under AppContext, that the package's launch intent names Family, and
 * that Family, built from that intent through setup, inflates the sliding menu and pull-to-refresh
 * scroll view.
 */
package net.tortavia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import jk.tortavia.com.cn.R;
import net.tortavia.app.AppContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherStartsFamilyWithItsLayout() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppContext);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("jk.tortavia.com.cn");
		assertEquals(Family.class.getName(), launch.getComponent().getClassName());
		// Building from the launch intent itself, not a fresh one, exercises the component the
		// launcher would start.
		Activity activity = Robolectric.buildActivity(Family.class, launch).setup().get();
		assertNotNull(activity.findViewById(R.id.slidingmenulayout));
		assertNotNull(activity.findViewById(R.id.family_pull_scroll_view));
	}
}
