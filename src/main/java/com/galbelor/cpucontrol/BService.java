/*
 * A started Android service that watches battery broadcasts and, once the charge level falls to a
 * threshold kept in shared preferences, applies a power-saving CPU setup through a root shell. The
 * receiver moves a static flag between armed and fired states, so the saver profile runs once each
 * time the level drops from above the threshold down to it. Applying the profile reads the
 * hardware minimum frequency and the current IO scheduler, then streams chmod and echo commands
 * for every detected core into an su process. Static helpers read cpufreq and block-queue sysfs
 * files, using a root cat when a file is not readable, to report governors, schedulers,
 * frequencies and time-in-state statistics.
 */
package com.galbelor.cpucontrol;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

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

/**
 * Receiver registration happens only in onStart, while the static helpers work without a running
 * instance.
 */
public class BService extends Service {
    private static final String LOG_TAG = "BatteryService";
    /**
     * Character buffer size given to each BufferedReader in readString and getFrequencyStats.
     */
    private static int BUFFER_SIZE = 2048;
    /**
     * Matches block device names such as loop0, zram1 or dm-2.
     */
    private static final String RE_FAKE_BLKDEV = "(loop|zram|dm-)[0-9]+";
    /**
     * All cpufreq paths name cpu0; per-core paths are built by replacing "cpu0" with "cpu" plus
     * the core index, e.g. cpu2.
     */
    private static final String cpufreq_sys_dir = "/sys/devices/system/cpu/cpu0/cpufreq/";
    private static final String cpuinfo_cur_freq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_cur_freq";
    private static final String cpuinfo_min_freq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
    private static final String cpuinfo_max_freq = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    private static final String scaling_cur_freq = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq";
    private static final String scaling_governor = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor";
    private static final String scaling_max_freq = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq";
    private static final String scaling_min_freq = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq";
    private static final String scaling_available_freq = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_frequencies";
    private static final String scaling_available_governors = "/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors";
    private static final String scaling_stats_time_in_state = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";
    /**
     * Queue scheduler file of the mmcblk0 device; the mtdblock0 path below is used only when this
     * file does not exist.
     */
    private static final String ioscheduler = "/sys/block/mmcblk0/queue/scheduler";
    private static final String ioscheduler_mtd = "/sys/block/mtdblock0/queue/scheduler";
    /**
     * COMPLETED and INCOMPLETE are the two states of the BatterySaver flag; RESET shares the value
     * 1 with INCOMPLETE.
     */
    public static final int COMPLETED = 0;
    public static final int INCOMPLETE = 1;
    public static final int RESET = 1;
    /**
     * Starts at 0 (COMPLETED), so the saver cannot fire until one broadcast reports a level above the
     * threshold and arms it.
     */
    public static int BatterySaver;
    protected Context context;
    /**
     * Binding always throws, so the service can only be used through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onCreate() {
        // TODO: Actions to perform when service is created.
        Log.i(LOG_TAG,"BService onCreate...");
    }
    /**
     * Only the BTS switch affects behaviour here; registering for the sticky
     * ACTION_BATTERY_CHANGED broadcast delivers the current battery state to the receiver right
     * away.
     */
    @Override
    public void onStart(Intent intent, int startid) {
        Log.i(LOG_TAG,"BSerivce onStart...");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean BTs = sharedPref.getBoolean("BTS", false);
        String BMAX = sharedPref.getString("maxfreq", "");
        String BMIN = sharedPref.getString("minfreq", "");
        String BGOV = sharedPref.getString("cpugov", "");
        if (BTs) {
            Log.i(LOG_TAG, "Registering BatteryReceiver...");
            this.registerReceiver(this.mBatteryReceiver, new
                    IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } else {
            Log.i(LOG_TAG, "BatterySaver Disabled...");
            Toast.makeText(this, "Disabled...", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Saver profile: maximum frequency and governor come from the BMAX and BGOV preferences
     * (defaulting to "ERROR"), and the minimum is the hardware floor.
     */
    private void BatterySaver(){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String BMAX = sharedPref.getString("BMAX", "ERROR");
        String BGOV = sharedPref.getString("BGOV", "ERROR");
        // Taking cpuinfo_min_freq lets each core drop to the lowest frequency the hardware
        // reports.
        String BMIN = readString(cpuinfo_min_freq);
        // Writing back the scheduler that is active now leaves the IO scheduler as it is.
        String BIOSH = getIOScheduler();

        set(BMIN,BMAX,BGOV,BIOSH);
        Toast.makeText(this, "BatterySaver Enabled...", Toast.LENGTH_LONG).show();
}
    /**
     * Shows a toast when an su binary is found in one of the two known locations.
     */
    private void checkSU(){
        if (isRooted()){
            Toast.makeText(this, "GOT ROOT", Toast.LENGTH_LONG).show();
        }else if(isRooted() && !hasSysfs()){
        }
    }
    /**
     * Counts cores by probing cpu0, cpu1 and onward until scaling_min_freq is missing; with cpu0
     * to cpu3 present, cpu ends at 4. For each core it widens permissions, writes the governor,
     * min and max, sets the IO scheduler, then sets the nodes back to 0444.
     */
    private void set(String min, String max, String gov, String IOSH){
		List<String> commands = new ArrayList<String>();
        int cpu = 0;
        while (true) {
            File cpufile = new File(scaling_min_freq.replace("cpu0", "cpu" + cpu));
            if (!cpufile.exists()) break;
            cpu++;
        }
        for (int i = 0; i < cpu; i++) {
            System.out.println("Trying!  CPU" + i + " MIN " + min + " MAX " + max + " ");
            // Each node is made writable with chmod before its echo, and the closing chmod 0444
            // commands leave it read-only again.
            commands.add("chmod 0644 " + scaling_governor.replace("cpu0", "cpu" + i) + "\n");
            commands.add("chmod 0664 " + scaling_min_freq.replace("cpu0", "cpu" + i) + "\n");
            commands.add("chmod 0664 " + scaling_max_freq.replace("cpu0", "cpu" + i) + "\n");
            commands.add("echo " + gov + " > " + scaling_governor.replace("cpu0", "cpu" + i) + "\n");
			commands.add("echo " + min + " > " + scaling_min_freq.replace("cpu0", "cpu" + i) + "\n");
			commands.add("echo " + max + " > " + scaling_max_freq.replace("cpu0", "cpu" + i) + "\n");
            System.out.println("IO SHEDULER");
            commands.add("chmod 0644 "+ioscheduler+"\n");
			commands.add("echo " + IOSH + " > " + ioscheduler + "\n");
            commands.add("chmod 0444 " + ioscheduler + "\n");
            //Revert
            commands.add("chmod 0444 " + scaling_governor.replace("cpu0", "cpu" + i) + "\n");
            commands.add("chmod 0444 " + scaling_min_freq.replace("cpu0", "cpu" + i) + "\n");
            commands.add("chmod 0444 " + scaling_max_freq.replace("cpu0", "cpu" + i) + "\n");
        }
        try {
            // The trailing exit ends the root shell once the queued commands have run.
            commands.add("exit\n");
            // With no su binary the path is null and exec throws, which lands in the catch and
            // shows FAILED; the shell's exit status is not read, so a failing command inside it
            // reaches no handler.
            Process p = Runtime.getRuntime().exec(getSUbinaryPath());
            DataOutputStream dos = new DataOutputStream(p.getOutputStream());
            for (String s : commands) {
                dos.writeBytes(s);
                dos.flush();
            }
            System.out.println("Done!");
        }catch (Exception ex){
            Toast.makeText(this, "FAILED", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Checks /system/bin/su first, then /system/xbin/su, and returns null when neither file
     * exists.
     */
    public static String getSUbinaryPath() {
        String path = "/system/bin/su";
        File file = new File(path);
        if (!file.exists()) {
            path = "/system/xbin/su";
            file = new File(path);
            if (!file.exists()) {
                path = null;
            }
        }
        return path;
    }

    /**
     * Tests only whether an su file exists; nothing is executed.
     */
    public static boolean isRooted() {
        return getSUbinaryPath() != null;
    }

    /**
     * Checks the governor, max and min nodes for cpu0 only.
     */
    public static boolean hasSysfs() {
        String[] requiredFiles = {scaling_governor, scaling_max_freq, scaling_min_freq};
        for (String file : requiredFiles) {
            File aux = new File(file);
            if (!aux.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first line of cpu0's governor file, or null if it cannot be read.
     */
    public static String getGovernor() {
        return readString(scaling_governor);
    }

    /**
     * The scheduler file lists names separated by spaces, with the active one in brackets, e.g.
     * "noop deadline [cfq]" gives "cfq"; returns null when the file is unreadable or no name is
     * bracketed.
     */
    public static String getIOScheduler() {
        String file = ioscheduler;
        String result = null;
        if (!new File(file).exists()) {
            file = ioscheduler_mtd;
        }
        String[] aux = readStringArray(file);
        if (aux != null) {
            for (String anAux : aux) {
                if (anAux.charAt(0) == '[') {
                    result = anAux.substring(1, anAux.length() - 1);
                    break;
                }
            }
        }
        return result;
    }

    public static String[] getAvailableGovernors() {
        return readStringArray(scaling_available_governors);
    }

    /**
     * Same list as the scheduler file in its order, with brackets stripped, e.g. "noop [cfq]"
     * gives {"noop", "cfq"}.
     */
    public static String[] getAvailableIOSchedulers() {
        String file = ioscheduler;
        String[] result = null;
        if (!new File(file).exists()) {
            file = ioscheduler_mtd;
        }
        String[] aux = readStringArray(file);
        if (aux != null) {
            result = new String[aux.length];
            for (int i = 0; i < aux.length; i++) {
                if (aux[i].charAt(0) == '[') {
                    result[i] = aux[i].substring(1, aux[i].length() - 1);
                } else {
                    result[i] = aux[i];
                }
            }
        }
        return result;
    }

    /**
     * Tries three sources in order: scaling_available_frequencies, the frequencies listed in
     * time_in_state, then the two-entry pair of hardware min and max; the result is null only if
     * all three fail.
     */
    public static String[] getAvailableFrequencies() {
        String[] result = readStringArray(scaling_available_freq);
        if (result == null) {
            // Passing false keeps the "-1" deep-sleep entry out of the frequency list.
            Stats stats = getFrequencyStats(false);
            if (stats != null) {
                result = new String[stats.getFrequencies().size()];
                for (int i = 0; i < stats.getFrequencies().size(); i++) {
                    result[i] = stats.getFrequencies().get(i).getValue();
                }
            } else {
                String[] aux = {readString(cpuinfo_min_freq), readString(cpuinfo_max_freq)};
                // The min/max pair is used only when both values could be read.
                if ((aux[0] != null) && (aux[1] != null)) {
                    result = aux;
                }
            }
        }
        if (result != null) {
            // Sort ascending
            Comparator<String> frequencyComparator = new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    Integer lhi = Integer.parseInt(lhs);
                    Integer rhi = Integer.parseInt(rhs);
                    return lhi.compareTo(rhi);
                }
            };
            Arrays.sort(result, frequencyComparator);
        }
        return result;
    }
    /**
     * Splits the first line on single spaces; a null read stays null.
     */
    private static String[] readStringArray(String filename) {
        String aux = readString(filename);
        // String.split drops trailing empty strings, so a line ending in a space adds no empty
        // entry.
        String[] output = (aux != null ? aux.split(" ") : null);
        return output;
    }

    /**
     * Reads only the first line. A missing file or an I/O or interrupt error gives null. An
     * unreadable file is read by running cat through su; no su or a non-zero exit status gives null.
     */
    private static String readString(String filename) {
        InputStream is;
        String aux = null;
        try {
            File f = new File(filename);
            if (f.exists()) {
                if (f.canRead()) {
                    is = new FileInputStream(f);
                } else {
                    if (getSUbinaryPath() == null) return null;
                    String[] commands = new String[]{"cat " + filename + "\n", "exit\n"};
                    Process p = Runtime.getRuntime().exec(getSUbinaryPath());
                    DataOutputStream dos = new DataOutputStream(p.getOutputStream());
                    for (String s : commands) {
                        dos.writeBytes(s);
                        dos.flush();
                    }
                    if (p.waitFor() != 0) {
                        return null;
                    } else {
                        is = p.getInputStream();
                    }
                }
                // Closing the reader also closes the underlying file stream or process output.
                BufferedReader br = new BufferedReader(new InputStreamReader(is), BUFFER_SIZE);
                aux = br.readLine();
                br.close();
            }
        } catch (InterruptedException | IOException e) {
            aux = null;
        }
        return aux;
    }
    /**
     * Parses time_in_state lines of the form "<frequency> <time>", e.g. "1200000 5300" adds that
     * frequency and 5300 to the total. It returns null when the file is missing, when an
     * unreadable file cannot be read through su, or on an I/O or interrupt error.
     */
    public static Stats getFrequencyStats(boolean sleep) {
        List<Frequency> frequencies = null;
        Map<String, Long> times = null;
        Long total = 0L;
        File f = new File(scaling_stats_time_in_state);
        if (f.exists()) {
            // Both collections are created only when the file exists, so a missing file gives
            // null.
            times = new HashMap<>();
            frequencies = new ArrayList<>();
            InputStream is;
            try {
                if (f.canRead()) {
                    is = new FileInputStream(f);
                } else {
                    if (getSUbinaryPath() == null) return null;
                    String[] commands = new String[]{"cat " + f + "\n", "exit\n"};
                    Process p = Runtime.getRuntime().exec(getSUbinaryPath());
                    DataOutputStream dos = new DataOutputStream(p.getOutputStream());
                    for (String s : commands) {
                        dos.writeBytes(s);
                        dos.flush();
                    }
                    // Without su, or on a failed su cat, there are no stats.
                    if (p.waitFor() == 0) {
                        is = p.getInputStream();
                    } else {
                        return null;
                    }
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(is), BUFFER_SIZE);
                String line;
                while ((line = br.readLine()) != null) {
                    String aux[] = line.split(" ");
                    Frequency frequency = new Frequency(aux[0]);
                    Long time_in_state_value = Long.parseLong(aux[1]);
                    // The total sums every state's time, and the sleep entry too when requested.
                    total += time_in_state_value;
                    frequencies.add(frequency);
                    times.put(frequency.getValue(), time_in_state_value);
                }
                br.close();
            } catch (IOException | InterruptedException e) {
                frequencies = null;
                times = null;
            }
            if ((times != null) && (sleep)) {
                // Deep sleep is stored under the pseudo-frequency "-1". elapsedRealtime counts
                // sleep and uptimeMillis does not, e.g. 10,000,000 - 7,000,000 = 3,000,000 ms
                // asleep, which is 300,000 in the 10 ms units of time_in_state.
                Frequency frequency = new Frequency("-1");
                long sleep_value = (SystemClock.elapsedRealtime() - SystemClock.uptimeMillis()) / 10;
                total += sleep_value;
                frequencies.add(frequency);
                times.put(frequency.getValue(), sleep_value);
            }
        }
        // An empty but readable file still gives a Stats with no frequencies and a total of 0.
        return ((frequencies != null) && (times != null) ? new Stats(frequencies, times, total) : null);
    }
    /**
     * Fetches the default preferences but reads no value from them.
     */
    private void loadSavedPreferences(){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    }
    /**
     * commit writes synchronously and returns whether it succeeded; that result is not checked.
     */
    private void savePreferences(String key, boolean value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    private void savePreferences(String key, String value){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }
    /**
     * Compares the broadcast's level with the "BT" threshold preference. With a threshold of 15,
     * level 40 while COMPLETED arms the flag, level 15 then fires the saver, and levels 15 or
     * lower stay idle until the level rises above 15 again.
     */
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("mBatteryService", "OnReceive...");
            // This is the raw EXTRA_LEVEL, not divided by EXTRA_SCALE, so the BT value must use
            // the same scale; a missing extra reads as 0.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            String battery = PreferenceManager.getDefaultSharedPreferences(context).getString("BT", "0");
            if (BatterySaver == INCOMPLETE) {
                // The "DEBUG LEVEL" setting only writes log lines and never applies the profile.
                if ("DEBUG LEVEL".equals(battery)) {
                    Log.i("mBatteryService", "OnReceive...");
                    Log.i("mBatteryService", "OnReceive...");
                    Log.i("mBatteryService", "OnReceive...");
                    Log.i("mBatteryService", "OnReceive...");
                    Log.i("mBatteryService", "OnReceive...");
                    Log.i("mBatteryService", "OnReceive...");
                } else {
                    try {
                        // A non-numeric BT value throws NumberFormatException, which is caught and
                        // logged, and the flag keeps its state.
                        int bat = Integer.valueOf(battery);
                        if (level <= bat) {
                            Log.i(LOG_TAG, "BatteryService Initiated...");
                            // The flag drops to COMPLETED before applying, so the saver runs once per
                            // discharge and not on every later broadcast.
                            BatterySaver = COMPLETED;
                            Log.i("BatterySaver", "COMPLETED");
                            BatterySaver();

                        }
                    }catch (Exception e){
                        Log.i("mBatteryService",String.valueOf(e));
                    }
                }
            }else if(BatterySaver == COMPLETED){
                try {
                    int bat = Integer.valueOf(battery);
                    if (level > bat) {

                        BatterySaver = INCOMPLETE;
                        Log.i("BatterySaver", "INCOMPLETE");
                    }
                }catch (Exception e){
                    Log.i("mBatteryService",String.valueOf(e));
                }
            }
        }
    };

    /**
     * Only logs and shows a toast.
     */
    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy...");
        Toast.makeText(this, "Service Destroyed", Toast.LENGTH_LONG).show();
    }
}
