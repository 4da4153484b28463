/*
 * Resolves the launch intent of the app's package, loads the activity class it names and runs it
 * through Robolectric's setup, so the test follows the launcher entry rather than a fixed class.
 */
package com.android.sm;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the demo app as the launcher does and prints the text it shows (the README's command). */
@RunWith(RobolectricTestRunner.class)
public class MainLaunchTest {
	@Test
	public void launcherStartShowsVerifyResult() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.android.sm");
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Assumes the activity's content view has a TextView as its first child; any other kind of
		// view makes this cast throw.
		String shown = ((TextView) content.getChildAt(0)).getText().toString();
		System.out.println(shown);
		assertEquals("VERIFY FAIL!", shown);
	}
}
