/*
 * Drives the battery saver end to end. The launcher's Save is clicked, the started-service intent
 * it produces is handed to a Robolectric BService, and battery level changes are broadcast to it.
 * The saver's effect is checked in the sysfs files under StandIn.CPU, in the scheduler file and in
 * the toasts it shows. Because su runs without being awaited, the tests make the last file it
 * writes writable and wait for that file to turn read-only before reading results.
 */
package com.galbelor.cpucontrol;

import static com.galbelor.cpucontrol.StandIn.CPU;
import static com.galbelor.cpucontrol.StandIn.SCHEDULER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The battery saver, set in the launcher and run by BService with the intent that the launcher's Save sends. */
@RunWith(RobolectricTestRunner.class)
public class BServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The start from the launcher's own onCreate is cleared first, so getNextStartedService
	 * returns the intent sent by Save.
	 */
	private void startFromLauncher(boolean on, String level) {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(app).clearStartedServices();
		MainActivityTest.save(launcher, on, level, "1200000", "powersave");
		// startCommand(0, 1) runs the service's start path with the settings just saved.
		Robolectric.buildService(BService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private void battery(int level) {
		// Only EXTRA_LEVEL is set; idling the main looper delivers the broadcast to the service's
		// receiver before this returns.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes the last file that su touches writable, so that awaitReadOnly tells when su is done. */
	private static String lastFile() {
		String last = CPU + "3/cpufreq/scaling_max_freq";
		new File(last).setWritable(true);
		return last;
	}

	@Test
	public void appliesTheSaverOnceWhenTheLevelFallsToTheThreshold() throws Exception {
		for (int cpu = 0; cpu < 4; cpu++) {
			// Raises every core's minimum above its hardware floor, so the check below shows that
			// the saver reset it to cpuinfo_min_freq.
			StandIn.write(CPU + cpu + "/cpufreq/scaling_min_freq", "600000");
		}
		startFromLauncher(true, "20");
		String last = lastFile();
		try {
			battery(50);
			// 50 is above the 20 threshold and does nothing; 15 is the first level at or below it.
			battery(15);
			assertEquals("BatterySaver Enabled...", ShadowToast.getTextOfLatestToast());
			StandIn.awaitReadOnly(last);
			for (int cpu = 0; cpu < 4; cpu++) {
				String dir = CPU + cpu + "/cpufreq/";
				assertEquals("powersave", StandIn.read(dir + "scaling_governor"));
				assertEquals("1200000", StandIn.read(dir + "scaling_max_freq"));
				assertEquals(StandIn.read(dir + "cpuinfo_min_freq"), StandIn.read(dir + "scaling_min_freq"));
			}
			assertEquals("cfq", StandIn.read(SCHEDULER));

			// A further drop to 10 must not apply the saver again, so the toast count stays at
			// one; lastFile makes the file writable again for the next wait.
			battery(10);
			assertEquals(1, ShadowToast.shownToastCount());
			lastFile();
			// Climbing back to 50 re-arms the saver, so falling to 15 again shows a second toast
			// and runs su once more.
			battery(50);
			battery(15);
			assertEquals(2, ShadowToast.shownToastCount());
			StandIn.awaitReadOnly(last);
		} finally {
			// Puts back the bracketed cfq selection that other tests, such as SysfsRulesTest,
			// expect.
			StandIn.write(SCHEDULER, "noop deadline [cfq]");
		}
	}

	@Test
	public void savedOffItOnlySaysDisabledAndAtDebugLevelItAppliesNothing() {
		startFromLauncher(false, "20");
		assertEquals("Disabled...", ShadowToast.getTextOfLatestToast());
		// With BTS saved off, no battery receiver is left registered.
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());

		startFromLauncher(true, "DEBUG LEVEL");
		// With the threshold saved as DEBUG LEVEL and the state forced to INCOMPLETE, a 5% level
		// must still not enable the saver.
		BService.BatterySaver = BService.INCOMPLETE;
		battery(5);
		assertFalse(ShadowToast.showedToast("BatterySaver Enabled..."));
	}
}
