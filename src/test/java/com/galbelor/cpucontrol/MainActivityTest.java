/*
 * Starts the app from its launch intent and checks the launcher end to end. It verifies which
 * activity the intent resolves to, that creation starts BService, and that the two buttons open
 * coremanager and ScreenProfileSettings. It also checks that Save stores the battery saver
 * settings and starts the service again. A second launcher built afterwards must show the saved
 * values, which tests the round trip through the default shared preferences. BServiceTest reuses
 * save to configure the saver.
 */
package com.galbelor.cpucontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: the activity of the launch intent, on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@SuppressWarnings("unchecked")
	private static void select(MainActivity activity, int spinner, String item) {
		Spinner view = activity.findViewById(spinner);
		// getPosition gives -1 for an item not in the adapter, so callers must pass strings the
		// lists contain, such as "1200000" and "powersave".
		view.setSelection(((ArrayAdapter<String>) view.getAdapter()).getPosition(item));
	}

	/** Sets the battery saver in the launcher and presses Save. */
	static void save(MainActivity activity, boolean on, String level, String max, String governor) {
		((ToggleButton) activity.findViewById(R.id.bts)).setChecked(on);
		select(activity, R.id.bt, level);
		select(activity, R.id.bmax, max);
		select(activity, R.id.bgov, governor);
		activity.findViewById(R.id.save).performClick();
	}

	private static String started(Intent intent) {
		// Every intent checked here carries an explicit component, and its class name is what gets
		// compared.
		return intent.getComponent().getClassName();
	}

	@Test
	public void launchIntentOpensTheLauncherThatStartsTheServiceOpensTheScreensAndSaves() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), started(launch));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// The service start from onCreate is consumed here, so the one checked after Save is the
		// restart from savedata_BS.
		assertEquals(BService.class.getName(), started(shadowOf(app).getNextStartedService()));
		activity.findViewById(R.id.open_coremanager).performClick();
		assertEquals(coremanager.class.getName(), started(shadowOf(activity).getNextStartedActivity()));
		activity.findViewById(R.id.open_screenprofiles).performClick();
		assertEquals(ScreenProfileSettings.class.getName(), started(shadowOf(activity).getNextStartedActivity()));

		save(activity, true, "20", "1200000", "powersave");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertTrue(prefs.getBoolean("BTS", false));
		assertEquals("20", prefs.getString("BT", null));
		assertEquals("1200000", prefs.getString("BMAX", null));
		assertEquals("powersave", prefs.getString("BGOV", null));
		assertEquals(BService.class.getName(), started(shadowOf(app).getNextStartedService()));

		// A new activity reads the preferences afresh, showing that onCreate selects the saved
		// items rather than the defaults.
		activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertTrue(((ToggleButton) activity.findViewById(R.id.bts)).isChecked());
		assertEquals("20", ((Spinner) activity.findViewById(R.id.bt)).getSelectedItem());
		assertEquals("1200000", ((Spinner) activity.findViewById(R.id.bmax)).getSelectedItem());
		assertEquals("powersave", ((Spinner) activity.findViewById(R.id.bgov)).getSelectedItem());
	}
}
