/*
 * Checks the sysfs readers shared by ScreenProfileSettings and BService. The frequency list falls
 * back through three sources, and the I/O scheduler is the bracketed name from the mmcblk0 queue,
 * or from mtdblock0 when that file is absent. Files are hidden by renaming and restored in nested
 * finally blocks, so each later fallback runs with all earlier sources gone.
 */
package com.galbelor.cpucontrol;

import static com.galbelor.cpucontrol.StandIn.CPU;
import static com.galbelor.cpucontrol.StandIn.SCHEDULER;
import static com.galbelor.cpucontrol.StandIn.hide;
import static com.galbelor.cpucontrol.StandIn.restore;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sysfs readings that the screens and the battery saver rest on. */
@RunWith(RobolectricTestRunner.class)
public class SysfsRulesTest {
	private static void assertFrequencies(String... expected) {
		// Both classes must give the same array, including null.
		assertArrayEquals(expected, ScreenProfileSettings.getAvailableFrequencies());
		assertArrayEquals(expected, BService.getAvailableFrequencies());
	}

	@Test
	public void frequenciesFallBackToTimeInStateThenTheCpuinfoPairThenNull() {
		String dir = CPU + "0/cpufreq/";
		File available = hide(dir + "scaling_available_frequencies");
		try {
			// With scaling_available_frequencies hidden, all four steps come from
			// stats/time_in_state, in file order.
			assertFrequencies("300000", "600000", "1200000", "1500000");
			File stats = hide(dir + "stats/time_in_state");
			try {
				// Without time_in_state, only cpuinfo_min_freq and cpuinfo_max_freq remain, giving
				// a two-element pair.
				assertFrequencies("300000", "1500000");
				File max = hide(dir + "cpuinfo_max_freq");
				try {
					// Once cpuinfo_max_freq is gone too, no pair can be formed and null is
					// expected.
					assertFrequencies((String[]) null);
				} finally {
					restore(max);
				}
			} finally {
				restore(stats);
			}
		} finally {
			restore(available);
		}
	}

	@Test
	public void ioSchedulerIsTheBracketedNameAndFallsBackToMtdblock0() throws Exception {
		assertEquals("cfq", BService.getIOScheduler());
		File mtd = new File("/sys/block/mtdblock0/queue/scheduler");
		mtd.getParentFile().mkdirs();
		// In "[noop] deadline" the brackets mark noop as active, and getIOScheduler returns it
		// once the mmcblk0 file is hidden.
		StandIn.write(mtd.getPath(), "[noop] deadline");
		File mmc = hide(SCHEDULER);
		try {
			assertEquals("noop", BService.getIOScheduler());
		} finally {
			restore(mmc);
			mtd.delete();
		}
	}
}
