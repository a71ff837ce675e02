package com.galbelor.cpucontrol;

/**
 * One frequency step of a core as the kernel lists it, in kHz, or "-1" for deep sleep.
 */
public class Frequency {
	/**
	 * Kept as the text read from sysfs; no number is parsed here, so "-1" and kHz values are held
	 * alike.
	 */
	private final String value;

	public Frequency(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
