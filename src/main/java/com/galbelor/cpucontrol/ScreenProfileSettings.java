/*
 * Builds a screen for choosing CPU maximum and minimum frequency, governor and I/O scheduler for
 * two profiles, one saved under the keys ending in ON and one under those ending in OFF in the
 * default shared preferences. onCreate reads the saved values, fills four spinners with options
 * read from cpu0's cpufreq files and the block queue scheduler file, then selects the entries of
 * the profile that matches the toggle. savedata_SPS writes the spinner choices back to that
 * profile and closes the screen. The static readers open each kernel file directly, or pipe a cat
 * command to su when the file exists but can't be read. Frequencies come from the
 * available-frequencies list, then from time_in_state stats, then from the cpuinfo min and max
 * pair.
 */
package com.galbelor.cpucontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreenProfileSettings extends AppCompatActivity {
	/**
	 * Set to "ON" or "OFF" by savedata_SPS, matching the toggle at the moment of saving.
	 */
	public String SPS_DAT = "";
	final Context context = this;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screenprofilesettings);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		ToggleButton sps = (ToggleButton) findViewById(R.id.sps);
		Spinner sps1 = (Spinner) findViewById(R.id.sps1);
		Spinner sps2 = (Spinner) findViewById(R.id.sps2);
		Spinner sps3 = (Spinner) findViewById(R.id.sps3);
		Spinner sps4 = (Spinner) findViewById(R.id.sps4);

		// Defaults to true, so on first launch the toggle starts checked and the ON profile is the
		// one loaded.
		boolean spsval = prefs.getBoolean("SPS_Value", true);
		
		if(spsval){
			sps.setChecked(true);
		} else {
			sps.setChecked(false);
		}
		
		String SPSMAXOFF = "0";
		String SPSMINOFF = "0";
		String SPSGOVOFF = "0";
		String SPSIOOFF = "0";
		String SPSMAXON = "0";
		String SPSMINON = "0";
		String SPSGOVON = "0";
		String SPSIOON = "0";		
		
		// Each key falls back to "0"; a saved string missing from its adapter gives getPosition -1
		// below rather than a real position.
		SPSMAXOFF = prefs.getString("SPSMAXOFF", "0");
		SPSMINOFF = prefs.getString("SPSMINOFF", "0");
		SPSGOVOFF = prefs.getString("SPSGOVOFF", "0");
		SPSIOOFF = prefs.getString("SPSIOOFF", "0");
		SPSMAXON = prefs.getString("SPSMAXON", "0");
		SPSMINON = prefs.getString("SPSMINON", "0");
		SPSGOVON = prefs.getString("SPSGOVON", "0");
		SPSIOON = prefs.getString("SPSIOON", "0");
		
		// Any exception while building the adapters or selecting, including one from the numeric
		// frequency sort, is caught below and shows a "FAILED" toast.
		try {
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getAvailableFrequencies());
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getAvailableGovernors());
			spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getAvailableIOSchedulers());
			spinnerArrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Maximum and minimum share one adapter, so both offer the same sorted frequency list.
			sps1.setAdapter(spinnerArrayAdapter);
			sps2.setAdapter(spinnerArrayAdapter);
			sps3.setAdapter(spinnerArrayAdapter2);
			sps4.setAdapter(spinnerArrayAdapter3);
			// The toggle state read from preferences decides which of the two saved profiles fills
			// the spinners.
			if (sps.isChecked()) {
				sps1.setSelection(spinnerArrayAdapter.getPosition(SPSMAXON));
				sps2.setSelection(spinnerArrayAdapter.getPosition(SPSMINON));
				sps3.setSelection(spinnerArrayAdapter2.getPosition(SPSGOVON));
				sps4.setSelection(spinnerArrayAdapter3.getPosition(SPSIOON));
			} else {
				sps1.setSelection(spinnerArrayAdapter.getPosition(SPSMAXOFF));
				sps2.setSelection(spinnerArrayAdapter.getPosition(SPSMINOFF));
				sps3.setSelection(spinnerArrayAdapter2.getPosition(SPSGOVOFF));
				sps4.setSelection(spinnerArrayAdapter3.getPosition(SPSIOOFF));
			}	
		} catch (Exception e) {
			Toast.makeText(this, "FAILED", Toast.LENGTH_LONG).show();
		}	
	}
	
	/**
	 * Takes a View so it can serve as a click handler. Only the profile matching the toggle is
	 * written, and the other profile's keys are left as they were. For example, with the toggle
	 * off and choices 1200000, 300000, ondemand and cfq, those four strings go to SPSMAXOFF,
	 * SPSMINOFF, SPSGOVOFF and SPSIOOFF.
	 */
	public void savedata_SPS(View view) {
		ToggleButton sps = (ToggleButton) findViewById(R.id.sps);
		Spinner sps1 = (Spinner) findViewById(R.id.sps1);
        Spinner sps2 = (Spinner) findViewById(R.id.sps2);
		Spinner sps3 = (Spinner) findViewById(R.id.sps3);
        Spinner sps4 = (Spinner) findViewById(R.id.sps4);
		String SPSMAXOFF = "0";
		String SPSMINOFF = "0";
		String SPSGOVOFF = "0";
		String SPSIOOFF = "0";
		String SPSMAXON = "0";
		String SPSMINON = "0";
		String SPSGOVON = "0";
		String SPSIOON = "0";
		
		// getSelectedItem returns null when a spinner has no adapter or an empty list; then nothing
		// is saved and the screen stays open.
		if (sps1.getSelectedItem() == null || sps2.getSelectedItem() == null
				|| sps3.getSelectedItem() == null || sps4.getSelectedItem() == null) {
			return;
		}
		if (sps.isChecked()) {
			// Each savePreferences call opens its own editor and commits at once, so this branch
			// makes five separate writes.
			savePreferences("SPS_Value", true);
			SPS_DAT = "ON";
			SPSMAXON = sps1.getSelectedItem().toString();
			SPSMINON = sps2.getSelectedItem().toString();
			SPSGOVON = sps3.getSelectedItem().toString();
			SPSIOON = sps4.getSelectedItem().toString();
			savePreferences("SPSMAXON", SPSMAXON);
			savePreferences("SPSMINON", SPSMINON);
			savePreferences("SPSGOVON", SPSGOVON);
			savePreferences("SPSIOON", SPSIOON);
		} else {
			savePreferences("SPS_Value", false);
			SPS_DAT = "OFF";
			SPSMAXOFF = sps1.getSelectedItem().toString();
			SPSMINOFF = sps2.getSelectedItem().toString();
			SPSGOVOFF = sps3.getSelectedItem().toString();
			SPSIOOFF = sps4.getSelectedItem().toString();
			savePreferences("SPSMAXOFF", SPSMAXOFF);
			savePreferences("SPSMINOFF", SPSMINOFF);
			savePreferences("SPSGOVOFF", SPSGOVOFF);
			savePreferences("SPSIOOFF", SPSIOOFF);
		}
		// Reached only after the writes, so the screen closes only when all four spinners had a
		// selection.
		finish();
	}

	/**
	 * Checks the two fixed paths in order and returns the first that exists, or null if neither
	 * does; only existence is tested.
	 */
	public static String getSUbinaryPath() {
		String []mCommands={"/system/bin/su","/system/xbin/su"};
		File mFile;
		for(String mCommand:mCommands){
			mFile=new File(mCommand);
			if (mFile.exists()){
				return mCommand;
			}
		}
		return null;
	}

	public static boolean isRooted(){
		return (getSUbinaryPath()!=null);
	}

	/**
	 * True only when all three cpu0 files exist; it returns false at the first one that is
	 * missing.
	 */
	public static boolean hasSysfs() {
		String []mPaths={"/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor",
					"/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq",
					"/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"};
		File mFile;
		for(String mPath:mPaths){
			mFile=new File(mPath);
			if (!mFile.exists()){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Every cpufreq path below is built from this cpu0 directory, so only cpu0's settings are
	 * read.
	 */
	private static final String cpufreq_sys_dir = "/sys/devices/system/cpu/cpu0/cpufreq/";
	
    private static final String cpuinfo_min_freq = cpufreq_sys_dir + "cpuinfo_min_freq";
    private static final String cpuinfo_max_freq = cpufreq_sys_dir + "cpuinfo_max_freq";
    private static final String cpuinfo_cur_freq = cpufreq_sys_dir + "cpuinfo_cur_freq";
    private static final String scaling_min_freq = cpufreq_sys_dir + "scaling_min_freq";
    private static final String scaling_max_freq = cpufreq_sys_dir + "scaling_max_freq";
    private static final String scaling_cur_freq = cpufreq_sys_dir + "scaling_cur_freq";
    private static final String scaling_stats_time_in_state = cpufreq_sys_dir + "stats/time_in_state";
    private static final String scaling_governor = cpufreq_sys_dir + "scaling_governor";
    private static final String scaling_available_governors = cpufreq_sys_dir + "scaling_available_governors";
    private static final String scaling_available_freq = cpufreq_sys_dir + "scaling_available_frequencies";
    /**
     * The mmcblk0 scheduler file is preferred; the mtdblock0 one is used when it doesn't exist.
     */
    private static final String ioscheduler = "/sys/block/mmcblk0/queue/scheduler";
    private static final String ioscheduler_mtd = "/sys/block/mtdblock0/queue/scheduler";
    
	public static String getGovernor() {
		return readString(scaling_governor);
	}
	
	/**
	 * The scheduler file is one line of space-separated names with the active one in brackets, so
	 * "noop [cfq] deadline" yields "cfq". Returns null when the file can't be read or no token
	 * starts with a bracket.
	 */
	public static String getIOScheduler() {
		String file = ioscheduler;
		File f = new File(file);
		if (!f.exists()) {
			file = ioscheduler_mtd;
		}
		String[] values = readStringArray(file);
		if (values != null) {
			for (String value : values) {
				if (value.charAt(0) == '[') {
					return value.substring(1, value.length()-1);
				}
			}
		}
		return null;
	}
	
	public static String[] getAvailableGovernors() {
		return readStringArray(scaling_available_governors);
	}
	
	/**
	 * Keeps the order of the tokens and strips the brackets from the active one, so "noop [cfq]
	 * deadline" gives noop, cfq, deadline. Returns null when the file can't be read.
	 */
	public static String[] getAvailableIOSchedulers() {
		String file = ioscheduler;
		File f = new File(file);
		if (!f.exists()) {
			file = ioscheduler_mtd;
		}
		String[] values = readStringArray(file);
		if (values != null) {
			String[] ret = new String[values.length];
			for (int j=0; j < values.length; j++) {
				String value = values[j];
				if (value.charAt(0) == '[') {
					ret[j] = value.substring(1, value.length()-1);
				} else {
					ret[j] = value;
				}
			}
			return ret;
		}
		return null;
	}
	
	/**
	 * Tries the available-frequencies file first, then time_in_state, then the cpuinfo bounds, and
	 * returns null only when all three fail.
	 */
	public static String[] getAvailableFrequencies() {
		String[] freqs = readStringArray(scaling_available_freq);
		if (freqs == null) {
			// try stats
			Stats stats = getFrequencyStats(false);
			if (stats != null) {
				// Called with false, so no "-1" deep-sleep entry enters the list.
				freqs = new String[stats.getFrequencies().size()];
				for (int i=0; i < stats.getFrequencies().size(); i++) {
					Frequency freq = stats.getFrequencies().get(i);
					
					freqs[i] = freq.getValue();
				}
			} else {
				// fallback
				freqs = new String[2];
				// This fallback holds just two entries, and it becomes null if either bound can't
				// be read.
				freqs[0] = readString(cpuinfo_min_freq);
				freqs[1] = readString(cpuinfo_max_freq);
				
				if (freqs[0] == null || freqs[1] == null) {
					freqs = null;
				}
			}
		}
		if (freqs != null) {
			// The sort is ascending by numeric value, e.g. "300000" before "1200000". A non-numeric
			// entry makes parseInt throw.
			Comparator<String> frequency_comparator = new Comparator<String>() {
				@Override
				public int compare(String first, String second) {
					Integer lhs = Integer.parseInt(first);
					Integer rhs = Integer.parseInt(second);
					
					return lhs.compareTo(rhs);
				}
			};
			// Sorts the array in place, whichever source filled it.
			Arrays.sort(freqs, frequency_comparator);
		}
		return freqs;
	}
	
	/**
	 * Splits the first line of the file on single spaces; the result is null when readString
	 * returns null.
	 */
	private static String[] readStringArray(String filename) {
		String line = readString(filename);
		String[] values = null;
		if (line != null)
			values = line.split(" ");
		return values;
	}
	
	/**
	 * Returns only the first line of the file. The result is null when the file doesn't exist,
	 * when it's unreadable and su is missing or exits with a nonzero status, or on an I/O error or
	 * interruption.
	 */
	private static String readString(String filename) {
	    String s = null;
	    try {
	    	File f = new File(filename);
	    	if (f.exists()) {
		    	InputStream is;
		    	if (f.canRead()) {
		    		is = new FileInputStream(f);
		    	} else {
		    		
		    		// Unreadable files are read through su by piping "cat" and "exit" to its
		    		// stdin; the filename goes into the shell command unquoted. Without su the
		    		// result is null.
		    		if (getSUbinaryPath() == null) return null;
		    		String[] command = {"cat "+filename+"\n", "exit\n"};
		    		Process p = Runtime.getRuntime().exec(getSUbinaryPath());        	
		        	DataOutputStream dos = new DataOutputStream(p.getOutputStream());
		        	for (String tmpCmd : command) {
		        		dos.writeBytes(tmpCmd);
		        		dos.flush();
		        	}
		        	// Blocks until su exits; its output is read only after that, and only a zero
		        	// exit status counts as success.
		        	int retval = p.waitFor();
		        	if (retval == 0) {
		        		is = p.getInputStream();
		        	} else {
		        		return null;
		        	}
		    	}
		    	BufferedReader br = new BufferedReader(new InputStreamReader(is), BUFFER_SIZE);
	            s = br.readLine();
	            
	            // Any lines after the first are discarded.
	            br.close();
	    	} else {
	    		return null;
	    	}
	    } catch (IOException ex) {
	    	return null;
	    } catch (InterruptedException ex) {
	    	return null;
		}
	    return s;
	}
	
	/**
	 * Read-buffer size, in characters, for both BufferedReaders in this class.
	 */
	private static int BUFFER_SIZE = 2048;
	
	/**
	 * Each time_in_state line is "frequency time"; for example, "300000 1500" adds a Frequency for
	 * "300000" to the list and maps it to 1500 in the table. The list keeps file order. Returns
	 * null when the file is missing, when su is needed but absent or fails, or on an I/O error or
	 * interruption.
	 */
	public static Stats getFrequencyStats(boolean show_deep_sleep) {
		HashMap<String, Long> time_in_state = new HashMap<>();
		ArrayList<Frequency> freqs = new ArrayList<>();
		Long total_time = 0L;
		
		File f = new File(scaling_stats_time_in_state);
		if (f.exists()) {
			try {
				InputStream is;
		    	if (f.canRead()) {
		    		is = new FileInputStream(f);
		    	} else {
		    		
		    		// Without su, or when su fails, there are no stats.
		    		if (getSUbinaryPath() == null) return null;
		    		// Same su route as readString, but all lines are read below rather than only
		    		// the first.
		    		String[] command = {"cat "+f+"\n", "exit\n"};
		    		Process p = Runtime.getRuntime().exec(getSUbinaryPath());        	
		        	DataOutputStream dos = new DataOutputStream(p.getOutputStream());
		        	for (String tmpCmd : command) {
		        		dos.writeBytes(tmpCmd);
		        		dos.flush();
		        	}
		        	int retval = p.waitFor();
		        	if (retval == 0) {
		        		is = p.getInputStream();
		        	} else {
		        		return null;
		        	}
		    	}
		    	BufferedReader br = new BufferedReader(new InputStreamReader(is), BUFFER_SIZE);
				
				String line;
				while ((line = br.readLine()) != null) {
					String[] tmpLine = line.split(" ");
					Frequency tmpFreq = new Frequency(tmpLine[0]);
					Long tmpTime = Long.parseLong(tmpLine[1]);
					total_time += tmpTime;
					freqs.add(tmpFreq);
					// The map is keyed by getValue(); if a frequency appears twice, both entries
					// stay in the list and count toward the total, but the map keeps only the
					// later time.
					time_in_state.put(tmpFreq.getValue(), tmpTime);
				}
				
				br.close();
				
				if (show_deep_sleep) {
					// show deep sleep
					Frequency deep_sleep = new Frequency("-1");
					long uptime = SystemClock.uptimeMillis();
					// Deep sleep time is elapsed realtime minus uptime, turned from milliseconds into
					// the 10 ms units of time_in_state.
					long deep_sleep_time = (SystemClock.elapsedRealtime() - uptime) / 10;
					// For example, 5,000,000 ms elapsed and 3,000,000 ms uptime give 200,000 units
					// of deep sleep, which are added to the total so shares stay comparable.
					total_time += deep_sleep_time;
					
					freqs.add(deep_sleep);
					time_in_state.put(deep_sleep.getValue(), deep_sleep_time);
				}
				
				return new Stats(freqs, time_in_state, total_time);
			} catch (IOException ex) {
			} catch (InterruptedException ex) {
			}
		}
		
		return null;
	}

	/**
	 * Writes a single boolean and commits synchronously.
	 */
	private void savePreferences(String key, boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
    }
	
	/**
	 * Writes a single string and commits synchronously; savedata_SPS calls it once for each
	 * spinner value.
	 */
	private void savePreferences(String key, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
    }
}
