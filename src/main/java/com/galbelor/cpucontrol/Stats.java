package com.galbelor.cpucontrol;

import java.util.List;
import java.util.Map;

/**
 * The frequencies of stats/time_in_state in file order, the time spent at each, and the total time.
 */
public class Stats {
	private final List<Frequency> frequencies;
	/**
	 * Keyed by each frequency's value text. The list and map are kept as passed, not copied.
	 */
	private final Map<String, Long> times;
	private final Long total;

	public Stats(List<Frequency> frequencies, Map<String, Long> times, Long total) {
		this.frequencies = frequencies;
		this.times = times;
		this.total = total;
	}

	public List<Frequency> getFrequencies() {
		return frequencies;
	}
}
