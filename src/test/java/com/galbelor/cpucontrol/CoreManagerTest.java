/*
 * Checks coremanager against four cores under StandIn.CPU. Opening it brings an offline core back
 * online, shows rows only for existing cores and toasts the core count, and each core toggle
 * writes that core's online file through su. Onlining is also tested on a core whose cpufreq
 * directory appears only after its online file is written, using a named pipe and a thread that
 * plays the kernel's part.
 */
package com.galbelor.cpucontrol;

import static com.galbelor.cpucontrol.StandIn.CPU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoreManagerTest {
	/**
	 * Takes the core offline without its cpufreq files, as some kernels leave it. Onlining it takes a
	 * while: its online file is a pipe, and su's write to it returns only once the files are back.
	 */
	private static Thread offlineWithoutCpufreq(int core) throws Exception {
		File cpufreq = StandIn.hide(CPU + core + "/cpufreq");
		Path online = Paths.get(CPU + core + "/online");
		// The thread restores cpufreq after 300 ms, then blocks in readAllBytes until su opens and
		// writes the pipe. It then swaps the pipe for a plain file holding what was written, so
		// StandIn.read can see it.
		Thread kernel = new Thread(() -> {
			try {
				Thread.sleep(300);
				StandIn.restore(cpufreq);
				byte[] written = Files.readAllBytes(online);
				Files.delete(online);
				Files.write(online, written);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The regular online file is removed so mkfifo can create the pipe at the same path;
		// waitFor ensures the pipe exists before the thread starts.
		Files.delete(online);
		new ProcessBuilder("mkfifo", online.toString()).start().waitFor();
		kernel.start();
		return kernel;
	}

	/** Waits, with a bound, until su has written the core's online file. */
	private static void awaitOnline(int core, Thread kernel) throws Exception {
		// If su never writes, the thread stays blocked opening the pipe. Opening it for writing
		// and closing it gives the reader an empty read, so the join ends and the assertion below
		// fails instead of hanging.
		kernel.join(10000);
		if (kernel.isAlive()) {
			new FileOutputStream(CPU + core + "/online").close();
			kernel.join();
		}
		assertEquals("1", StandIn.read(CPU + core + "/online"));
	}

	@Test
	public void showsTheFourCoresAndSwitchesCoreOneOffAndOn() throws Exception {
		// Core 3 starts offline, so the wait below shows that opening the screen brings it online.
		StandIn.write(CPU + "3/online", "0");
		coremanager activity = Robolectric.buildActivity(coremanager.class).setup().get();
		StandIn.awaitValue(CPU + "3/online", "1");
		assertTrue(ShadowToast.showedToast("GOT ROOT"));
		assertEquals("CPUS: 4", ShadowToast.getTextOfLatestToast());
		int[] texts = {R.id.tc0, R.id.tc1, R.id.tc2, R.id.tc3, R.id.tc4, R.id.tc5, R.id.tc6, R.id.tc7};
		int[] toggles = {R.id.tbc0, R.id.tbc1, R.id.tbc2, R.id.tbc3, R.id.tbc4, R.id.tbc5, R.id.tbc6, R.id.tbc7};
		// The layout has eight rows; with four cores, only rows 0 to 3 are visible.
		for (int i = 0; i < 8; i++) {
			int shown = i < 4 ? View.VISIBLE : View.INVISIBLE;
			assertEquals("row " + i, shown, activity.findViewById(texts[i]).getVisibility());
			assertEquals("row " + i, shown, activity.findViewById(toggles[i]).getVisibility());
		}

		View core1 = activity.findViewById(R.id.tbc1);
		core1.performClick();
		StandIn.awaitValue(CPU + "1/online", "0");
		// Switching a core off also lowers its scaling_max_freq to cpuinfo_min_freq, checked once
		// the online file reads 0.
		assertEquals(StandIn.read(CPU + "1/cpufreq/cpuinfo_min_freq"), StandIn.read(CPU + "1/cpufreq/scaling_max_freq"));
		Thread kernel = offlineWithoutCpufreq(1);
		core1.performClick();
		awaitOnline(1, kernel);
		// After onlining, the maximum goes back to cpuinfo_max_freq, which needs the cpufreq files
		// that the thread restored.
		StandIn.awaitValue(CPU + "1/cpufreq/scaling_max_freq", StandIn.read(CPU + "1/cpufreq/cpuinfo_max_freq"));

		kernel = offlineWithoutCpufreq(3);
		// A fresh activity must bring core 3 online even when its cpufreq files appear only
		// afterwards, and must still count four cores.
		Robolectric.buildActivity(coremanager.class).setup();
		awaitOnline(3, kernel);
		assertEquals("CPUS: 4", ShadowToast.getTextOfLatestToast());
	}
}
