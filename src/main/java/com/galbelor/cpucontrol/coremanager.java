/*
 * Lets a rooted device switch individual CPU cores on and off from a row of labels and toggle
 * buttons. On creation it checks for a su binary, brings cores 0 to 7 online through one root
 * shell, and then counts cores by probing each cpuN's cpufreq directory. It shows one row per
 * detected core, up to eight. Each toggle's handler passes the core number as a string to
 * CoreEnabler or CoreDisabler. Those build shell command lines and write them to a fresh su
 * process's standard input. The su path is re-probed on every call, and readString reads sysfs
 * values either directly or through su.
 */
package com.galbelor.cpucontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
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
import java.util.List;

public class coremanager extends AppCompatActivity {

    final Context context = this;

    // sysfs paths
    private static final String cpufreq_sys_dir = "/sys/devices/system/cpu/cpu0/cpufreq/";
    private static final String scaling_cur_freq = cpufreq_sys_dir+"scaling_cur_freq";
    private static final String cpuinfo_cur_freq = cpufreq_sys_dir+"cpuinfo_cur_freq";
    private static final String scaling_governor = cpufreq_sys_dir+"scaling_governor";
    private static final String scaling_available_freq = cpufreq_sys_dir+"scaling_available_frequencies";
    private static final String scaling_stats_time_in_state = cpufreq_sys_dir+"stats/time_in_state";
    private static final String scaling_available_governors = cpufreq_sys_dir+"scaling_available_governors";
    /**
     * These four suffixes are relative and are appended to "/sys/devices/system/cpu/cpu" plus a
     * core string. For example, core "2" with scaling_max_freq gives
     * /sys/devices/system/cpu/cpu2/cpufreq/scaling_max_freq.
     */
    private static final String scaling_max_freq = "/cpufreq/scaling_max_freq";
    private static final String scaling_min_freq = "/cpufreq/scaling_min_freq";
    private static final String cpuinfo_max_freq = "/cpufreq/cpuinfo_max_freq";
    private static final String cpuinfo_min_freq = "/cpufreq/cpuinfo_min_freq";

    private static final String ioscheduler_mtd = "/sys/block/mtdblock0/queue/scheduler";
    private static final String ioscheduler = "/sys/block/mmcblk0/queue/scheduler";
    private static final String RE_FAKE_BLKDEV = "(loop|zram|dm-)[0-9]+";

    /**
     * Character buffer size passed to the BufferedReader in readString; only one line is ever read
     * from it.
     */
    private static int BUFFER_SIZE = 2048;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coremanager);


        //get root status
        checkSU();
        // setup must finish before the counting loop below, because the loop looks for cpufreq
        // files that may be absent for cores that are still offline.
        setup();
        // Counts consecutive cores from cpu0 upward. On a device where cpu0 to cpu3 have the file
        // and cpu4 does not, the loop stops with cpus = 4 and the toast shows "CPUS: 4".
        int cpus = 0;
        // count cores until a cpuN without cpufreq is found
        while (true) {
            File cpufile = new File("/sys/devices/system/cpu/cpu" + cpus + "/cpufreq/scaling_min_freq");
            if (!cpufile.exists()) {
                Toast.makeText(this, "CPUS: " + cpus, Toast.LENGTH_LONG).show();

                // Create handles for all the elements
                TextView tc0 = (TextView) findViewById(R.id.tc0);
                TextView tc1 = (TextView) findViewById(R.id.tc1);
                TextView tc2 = (TextView) findViewById(R.id.tc2);
                TextView tc3 = (TextView) findViewById(R.id.tc3);
                TextView tc4 = (TextView) findViewById(R.id.tc4);
                TextView tc5 = (TextView) findViewById(R.id.tc5);
                TextView tc6 = (TextView) findViewById(R.id.tc6);
                TextView tc7 = (TextView) findViewById(R.id.tc7);
                ToggleButton tbc0 = (ToggleButton) findViewById(R.id.tbc0);
                ToggleButton tbc1 = (ToggleButton) findViewById(R.id.tbc1);
                ToggleButton tbc2 = (ToggleButton) findViewById(R.id.tbc2);
                ToggleButton tbc3 = (ToggleButton) findViewById(R.id.tbc3);
                ToggleButton tbc4 = (ToggleButton) findViewById(R.id.tbc4);
                ToggleButton tbc5 = (ToggleButton) findViewById(R.id.tbc5);
                ToggleButton tbc6 = (ToggleButton) findViewById(R.id.tbc6);
                ToggleButton tbc7 = (ToggleButton) findViewById(R.id.tbc7);

                // Rows 1 to 7 are all hidden first and then re-shown by the loop below; the row
                // for core 0 is never hidden, even when cpus is 0.
                tc1.setVisibility(View.INVISIBLE);
                tc2.setVisibility(View.INVISIBLE);
                tc3.setVisibility(View.INVISIBLE);
                tc4.setVisibility(View.INVISIBLE);
                tc5.setVisibility(View.INVISIBLE);
                tc6.setVisibility(View.INVISIBLE);
                tc7.setVisibility(View.INVISIBLE);
                tbc1.setVisibility(View.INVISIBLE);
                tbc2.setVisibility(View.INVISIBLE);
                tbc3.setVisibility(View.INVISIBLE);
                tbc4.setVisibility(View.INVISIBLE);
                tbc5.setVisibility(View.INVISIBLE);
                tbc6.setVisibility(View.INVISIBLE);
                tbc7.setVisibility(View.INVISIBLE);

                // core 0 stays visible; show the row of every other core found
                for (int i = 0; i < cpus; i++) {
                    // i = 0 and any i of 8 or more fall to default. With cpus = 4, rows 1, 2 and 3
                    // become visible. With cpus = 10, cores 8 and 9 get no row, because the layout
                    // handles only eight.
                    switch (i) {
                        case 1:
                            tc1.setVisibility(View.VISIBLE);
                            tbc1.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            tc2.setVisibility(View.VISIBLE);
                            tbc2.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            tc3.setVisibility(View.VISIBLE);
                            tbc3.setVisibility(View.VISIBLE);
                            break;
                        case 4:
                            tc4.setVisibility(View.VISIBLE);
                            tbc4.setVisibility(View.VISIBLE);
                            break;
                        case 5:
                            tc5.setVisibility(View.VISIBLE);
                            tbc5.setVisibility(View.VISIBLE);
                            break;
                        case 6:
                            tc6.setVisibility(View.VISIBLE);
                            tbc6.setVisibility(View.VISIBLE);
                            break;
                        case 7:
                            tc7.setVisibility(View.VISIBLE);
                            tbc7.setVisibility(View.VISIBLE);
                            break;
                        default:
                            break;
                    }
                }
                // This return is the loop's only exit, so onCreate ends as soon as the first
                // missing core is found.
                return;
            }
            cpus++;
        }
    }



    // Process or set state for toggle
    public void Core0(View v){
        ToggleButton tbc0 = (ToggleButton) findViewById(R.id.tbc0);
        if (!tbc0.isChecked()){
            tbc0.setChecked(false);
            CoreDisabler("0");
        }
        else{
            tbc0.setChecked(true);
            CoreEnabler("0");
        }
    }

    /**
     * Same handling as Core0, applied to core 1.
     */
    public void Core1(View v){
        ToggleButton tbc1 = (ToggleButton) findViewById(R.id.tbc1);
        if (!tbc1.isChecked()){
            tbc1.setChecked(false);
            CoreDisabler("1");
        }
        else{
            tbc1.setChecked(true);
            CoreEnabler("1");
        }
    }

    /**
     * Same handling as Core0, applied to core 2.
     */
    public void Core2(View v){
        ToggleButton tbc2 = (ToggleButton) findViewById(R.id.tbc2);
        if (!tbc2.isChecked()){
            tbc2.setChecked(false);
            CoreDisabler("2");
        }
        else{
            tbc2.setChecked(true);
            CoreEnabler("2");
        }
    }

    /**
     * Same handling as Core0, applied to core 3.
     */
    public void Core3(View v){
    ToggleButton tbc3 = (ToggleButton) findViewById(R.id.tbc3);
        if (!tbc3.isChecked()){
        tbc3.setChecked(false);
        CoreDisabler("3");
    }
        else{
        tbc3.setChecked(true);
        CoreEnabler("3");
    }
}

    /**
     * Same handling as Core0, applied to core 4.
     */
    public void Core4(View v){
        ToggleButton tbc4 = (ToggleButton) findViewById(R.id.tbc4);
        if (!tbc4.isChecked()){
            tbc4.setChecked(false);
            CoreDisabler("4");
        }
        else{
            tbc4.setChecked(true);
            CoreEnabler("4");
        }
    }

    /**
     * Same handling as Core0, applied to core 5.
     */
    public void Core5(View v){
        ToggleButton tbc5 = (ToggleButton) findViewById(R.id.tbc5);
        if (!tbc5.isChecked()){
            tbc5.setChecked(false);
            CoreDisabler("5");
        }
        else{
            tbc5.setChecked(true);
            CoreEnabler("5");
        }
    }

    /**
     * Same handling as Core0, applied to core 6.
     */
    public void Core6(View v){
        ToggleButton tbc6 = (ToggleButton) findViewById(R.id.tbc6);
        if (!tbc6.isChecked()){
            tbc6.setChecked(false);
            CoreDisabler("6");
        }
        else{
            tbc6.setChecked(true);
            CoreEnabler("6");
        }
    }

    /**
     * Same handling as Core0, applied to core 7.
     */
    public void Core7(View v){
        ToggleButton tbc7 = (ToggleButton) findViewById(R.id.tbc7);
        if (!tbc7.isChecked()){
            tbc7.setChecked(false);
            CoreDisabler("7");
        }
        else{
            tbc7.setChecked(true);
            CoreEnabler("7");
        }
    }

    /**
     * Always writes to all eight cpuN/online files, whatever the core count. A write to a path
     * that does not exist fails inside the shell only; the shell goes on to the next line, and no
     * Java exception is raised.
     */
    private static void setup() {
        List<String> commands = new ArrayList<String>();

        // bring all cores online
        commands.add("echo 1 > /sys/devices/system/cpu/cpu0/online\n");
        commands.add("echo 1 > /sys/devices/system/cpu/cpu1/online\n");
        commands.add("echo 1 > /sys/devices/system/cpu/cpu2/online\n");
        commands.add("echo 1 > /sys/devices/system/cpu/cpu3/online\n");
        commands.add("echo 1 > /sys/devices/system/cpu/cpu4/online\n");
        commands.add("echo 1 > /sys/devices/system/cpu/cpu5/online\n");
        commands.add("echo 1 > /sys/devices/system/cpu/cpu6/online\n");
        commands.add("echo 1 > /sys/devices/system/cpu/cpu7/online\n");

        try {
            // The trailing exit ends the su shell once the echo lines have run. Without it, the
            // shell would keep reading stdin and the waitFor below would not return.
            commands.add("exit\n");

            // If no su binary is found, the path is null and exec throws. That is caught below and
            // only printed. The cores are counted next, so this waits for the su process to end.
            Process p = Runtime.getRuntime().exec(getSUbinaryPath());
            DataOutputStream dos = new DataOutputStream(p.getOutputStream());

            // commands
            for (String tmpmsg : commands) {
                dos.writeBytes(tmpmsg);
                dos.flush();
            }
            // Blocks the calling thread, which here is the UI thread in onCreate, until the root
            // shell exits. The exit code is ignored.
            p.waitFor();
            System.out.println("Done!");
        } catch (Exception e) {
            System.out.println("!ERROR!");
        }
    }

    //Enables single core only
    private void CoreEnabler(String core){
        List<String> commands = new ArrayList<String>();

        // bring the core online first: its cpufreq files may be absent while it is offline
        commands.add("echo 1 > /sys/devices/system/cpu/cpu" + core + "/online" + "\n");

        // make scaling_max_freq writable
        commands.add("chmod 0664 /sys/devices/system/cpu/cpu" + core + scaling_max_freq + "\n");

        // restore the hardware maximum frequency, read by the shell once the core is online
        commands.add("cat /sys/devices/system/cpu/cpu" + core + cpuinfo_max_freq + " > " + "/sys/devices/system/cpu/cpu" + core + scaling_max_freq + "\n");

        //security for values so one cannot edit the max frequency
        commands.add("chmod 0444 /sys/devices/system/cpu/cpu" + core + scaling_max_freq + "\n");
        try {
            // Without exit, the su process would stay alive waiting for more input after the four
            // commands.
            commands.add("exit\n");

            Process p = Runtime.getRuntime().exec(getSUbinaryPath());
            DataOutputStream dos = new DataOutputStream(p.getOutputStream());

            // commands
            for (String tmpmsg : commands) {
                dos.writeBytes(tmpmsg);
                dos.flush();
            }
            System.out.println("Done!");
        } catch (Exception e) {
            System.out.println("!ERROR!");
        }
    }
    //Disables single core only
    private void CoreDisabler(String core){
        List<String> commands = new ArrayList<String>();

        // limit the core to its hardware minimum frequency
        commands.add("chmod 0664 /sys/devices/system/cpu/cpu" + core + scaling_max_freq + "\n");
        // readString runs in Java, possibly through its own su process, before this shell starts.
        // Its result is pasted into the command text: for core "3", a value V becomes "echo V >
        // /sys/devices/system/cpu/cpu3/cpufreq/scaling_max_freq".
        commands.add("echo " + readString("/sys/devices/system/cpu/cpu" + core + cpuinfo_min_freq) + " > " + "/sys/devices/system/cpu/cpu" + core + scaling_max_freq + "\n");

        //security for values so one cannot edit the max frequency
        commands.add("chmod 0444 /sys/devices/system/cpu/cpu" + core + scaling_max_freq + "\n");

        // take the core offline
        commands.add("echo 0 > /sys/devices/system/cpu/cpu" + core + "/online"+"\n");
        try {
            // exit is added last so the shell ends after taking the core offline. As in
            // CoreEnabler, nothing waits for it or reads its result.
            commands.add("exit\n");

            Process p = Runtime.getRuntime().exec(getSUbinaryPath());
            DataOutputStream dos = new DataOutputStream(p.getOutputStream());
            // commands
            for (String tmpmsg : commands) {
                dos.writeBytes(tmpmsg);
                dos.flush();
            }
            System.out.println("Done!");
        } catch (Exception e) {
            System.out.println("!ERROR!");
        }
    }


    /**
     * Shows a toast only when a su binary file exists. Nothing is shown when none is found, and no
     * further check is made here.
     */
    private void checkSU(){
        if (isRooted()){
            Toast.makeText(this, "GOT ROOT", Toast.LENGTH_LONG).show();
        }else if (isRooted() && !hasSysfs()){
        }
    }

    /**
     * Locate the su binary.
     *
     * @return path to su file, or null if none was found.
     */
    public static String getSUbinaryPath() {
        String path = "/system/bin/su";
        File fileCheck = new File(path);
        if (!fileCheck.exists()) {
            path = "/system/xbin/su";
            fileCheck = new File(path);
            if (!fileCheck.exists()) {
                path = null;
            }
        }
        return path;
    }


    /**
     * True whenever either su path exists as a file; this does not show that the app has actually
     * been granted root.
     */
    public static boolean isRooted() {
        return getSUbinaryPath() != null;
    }

    /**
     * Check if files exists on the FS.
     */
    public static boolean hasSysfs() {
        final String requiredFiles[]={
                scaling_governor,
                cpufreq_sys_dir + "scaling_max_freq",
                cpufreq_sys_dir + "scaling_min_freq"
        };
        boolean hasAll=true;
        for(String file:requiredFiles){
            if(!new File(file).exists()){
                hasAll=false;
                break;
            }
        }
        return hasAll;
    }

    private static String[] readStringArray(String filename) {
        String contents = readString(filename);
        if (contents != null) return contents.split(" ");
        return null;
    }

    // reads the first line of a file, through su if it is not readable directly
    private static String readString(String filename) {
        // This returns null when the file is missing, when su is missing or exits non-zero, or on
        // any IO error or interrupt.
        String contents = null;
        try {
            File fileCheck = new File(filename);
            // The command is prepared before the existence check, but it is used only on the su
            // path, when the file exists yet cannot be read directly.
            String[] cmd = new String[] {
                    "cat " + filename + "\n", "exit\n" };
            if (!fileCheck.exists()) return contents;

            InputStream in;
            // A file that can be read is opened directly without starting a shell; su is used only
            // for existing files this process cannot read.
            if (fileCheck.canRead()) {
                in = new FileInputStream(fileCheck);
            } else {
                if (getSUbinaryPath() == null) return contents;
                Process p = Runtime.getRuntime().exec(getSUbinaryPath());
                DataOutputStream dos = new DataOutputStream(p.getOutputStream());
                for(String tmpmsg : cmd) {
                    dos.writeBytes(tmpmsg);
                    dos.flush();
                }
                // Waits for cat and exit to finish before reading stdout, which relies on the
                // single line fitting in the pipe buffer. A non-zero exit status returns null
                // without reading anything.
                if (p.waitFor() != 0) return contents;
                in = p.getInputStream();
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(in),
                    BUFFER_SIZE);
            // Only the first line is kept. For an empty file or empty output, readLine returns
            // null, and that null is the result.
            contents = br.readLine();
            br.close();
        } catch (InterruptedException e) {
        } catch (IOException e) {
        }
        return contents;
    }

    private void loadSavedPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private void savePreferences(String key, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void savePreferences(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    }
