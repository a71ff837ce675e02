package com.galbelor.cpucontrol;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Reads and writes the device stand-in's sysfs files (see stubs/run.sh). The app starts su without
 * waiting for it, so the tests wait, with a bound, for the values that it writes.
 */
final class StandIn {
	static final String CPU = "/sys/devices/system/cpu/cpu";
	static final String SCHEDULER = "/sys/block/mmcblk0/queue/scheduler";

	static String read(String path) throws Exception {
		// trim drops the newline that write adds and that sysfs values end with.
		return new String(Files.readAllBytes(Paths.get(path))).trim();
	}

	static void write(String path, String value) throws Exception {
		Files.write(Paths.get(path), (value + "\n").getBytes());
	}

	static File hide(String path) {
		File file = new File(path);
		// The file is renamed, not deleted, so restore can put the same file back by its path.
		file.renameTo(new File(path + ".hidden"));
		return file;
	}

	static void restore(File file) {
		new File(file.getPath() + ".hidden").renameTo(file);
	}

	private interface Reading {
		String of(Path file) throws Exception;
	}

	private static void await(String path, String expected, Reading reading) throws Exception {
		Path file = Paths.get(path);
		// Ten-second bound. The final read asserts, so a timeout fails showing the path and the
		// last value.
		long end = System.currentTimeMillis() + 10000;
		while (!expected.equals(reading.of(file)) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(path, expected, reading.of(file));
	}

	static void awaitValue(String path, String expected) throws Exception {
		await(path, expected, file -> read(file.toString()));
	}

	/** Waits until su has made the file read-only again, which is the last thing that it does. */
	static void awaitReadOnly(String path) throws Exception {
		// Compares the permission string, for example "r--r--r--" for mode 0444.
		await(path, "r--r--r--", file -> PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
	}
}
