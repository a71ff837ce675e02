/*
 * Checks ScreenProfileSettings. Its four spinners list the frequencies, governors and I/O
 * schedulers read from sysfs. Save stores the four picks under either the screen-on keys or the
 * screen-off keys, chosen by the sps toggle stored as SPS_Value, and then closes the screen.
 * Saving one profile must leave the other profile's keys alone, and a reopened screen must select
 * the values of the current profile. When a list cannot be read, Save must neither close the
 * screen nor write anything.
 */
package com.galbelor.cpucontrol;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenProfileSettingsTest {
	private static final int[] SPINNERS = {R.id.sps1, R.id.sps2, R.id.sps3, R.id.sps4};

	/**
	 * Collects the adapter's items in order, so the lists are compared including their order.
	 */
	private static List<Object> items(Spinner spinner) {
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			items.add(spinner.getAdapter().getItem(i));
		}
		return items;
	}

	private static List<Object> selected(ScreenProfileSettings activity) {
		List<Object> selected = new ArrayList<>();
		for (int id : SPINNERS) {
			selected.add(((Spinner) activity.findViewById(id)).getSelectedItem());
		}
		return selected;
	}

	/** Picks the items at these positions in sps1..sps4 and presses Save. */
	private static void save(ScreenProfileSettings activity, int... positions) {
		// positions needs one entry per spinner, in SPINNERS order: max, min, governor, I/O
		// scheduler.
		for (int i = 0; i < SPINNERS.length; i++) {
			((Spinner) activity.findViewById(SPINNERS[i])).setSelection(positions[i]);
		}
		activity.findViewById(R.id.save).performClick();
		// Save finishes the activity on success, and later steps rely on this.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void listsTheChoicesAndSavesEachProfileOnItsOwn() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A screen-off value stored beforehand must survive a screen-on save.
		prefs.edit().putString("SPSMAXOFF", "600000").commit();
		ScreenProfileSettings activity = Robolectric.buildActivity(ScreenProfileSettings.class).setup().get();
		assertEquals(asList("300000", "600000", "1200000", "1500000"), items(activity.findViewById(R.id.sps1)));
		assertEquals(asList("300000", "600000", "1200000", "1500000"), items(activity.findViewById(R.id.sps2)));
		assertEquals(asList("interactive", "ondemand", "performance", "powersave"), items(activity.findViewById(R.id.sps3)));
		assertEquals(asList("noop", "deadline", "cfq"), items(activity.findViewById(R.id.sps4)));

		// Positions 2, 1, 3, 0 pick 1200000, 600000, powersave and noop; with the toggle
		// untouched, SPS_Value becomes true and these go to the ON keys.
		save(activity, 2, 1, 3, 0);
		assertTrue(prefs.getBoolean("SPS_Value", false));
		assertEquals(asList("1200000", "600000", "powersave", "noop"), asList(prefs.getString("SPSMAXON", null),
				prefs.getString("SPSMINON", null), prefs.getString("SPSGOVON", null), prefs.getString("SPSIOON", null)));
		assertEquals("600000", prefs.getString("SPSMAXOFF", null));
		// No OFF governor was ever written, so saving the ON profile touches no OFF key.
		assertFalse(prefs.contains("SPSGOVOFF"));
		activity = Robolectric.buildActivity(ScreenProfileSettings.class).setup().get();
		assertEquals(asList("1200000", "600000", "powersave", "noop"), selected(activity));

		// Clicking sps switches to the screen-off profile, so the next save sets SPS_Value false
		// and fills the OFF keys with 1500000, 300000, ondemand and cfq.
		activity.findViewById(R.id.sps).performClick();
		save(activity, 3, 0, 1, 2);
		assertFalse(prefs.getBoolean("SPS_Value", true));
		assertEquals(asList("1500000", "300000", "ondemand", "cfq"), asList(prefs.getString("SPSMAXOFF", null),
				prefs.getString("SPSMINOFF", null), prefs.getString("SPSGOVOFF", null), prefs.getString("SPSIOOFF", null)));
		// The ON maximum from the first save is kept.
		assertEquals("1200000", prefs.getString("SPSMAXON", null));
		activity = Robolectric.buildActivity(ScreenProfileSettings.class).setup().get();
		// Reopened with SPS_Value false, the screen selects the OFF profile.
		assertEquals(asList("1500000", "300000", "ondemand", "cfq"), selected(activity));
	}

	@Test
	public void saveWithoutTheListsKeepsTheScreenOpenAndSavesNothing() {
		// Without scaling_available_governors, the governor list cannot be read.
		File governors = StandIn.hide(StandIn.CPU + "0/cpufreq/scaling_available_governors");
		try {
			ScreenProfileSettings activity = Robolectric.buildActivity(ScreenProfileSettings.class).setup().get();
			activity.findViewById(R.id.save).performClick();
			assertFalse(activity.isFinishing());
			assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).contains("SPS_Value"));
		} finally {
			// Restored in finally so later tests see the governors file even when an assertion
			// fails.
			StandIn.restore(governors);
		}
	}
}
