/*
 * Shows the launcher's battery saver form, filled from the default shared preferences, and writes
 * it back when Save is pressed. BService is started both on creation and after each save. onCreate
 * fills the level spinner from the battery_levels resource and the max frequency and governor
 * spinners from BService's static readers, then selects each saved value. savedata_BS copies the
 * toggle and the three selected items into BTS, BT, BMAX and BGOV, each with a synchronous commit,
 * and then starts the service again so that it reads them. The two buttons start coremanager and
 * ScreenProfileSettings.
 */
package com.galbelor.cpucontrol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.ToggleButton;

/**
 * Launcher: opens the core manager and the screen profiles, and holds the battery saver settings
 * that BService reads (BTS, BT, BMAX, BGOV).
 */
public class MainActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		ToggleButton bts = (ToggleButton) findViewById(R.id.bts);
		Spinner bt = (Spinner) findViewById(R.id.bt);
		Spinner bmax = (Spinner) findViewById(R.id.bmax);
		Spinner bgov = (Spinner) findViewById(R.id.bgov);

		bts.setChecked(prefs.getBoolean("BTS", false));

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.battery_levels));
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bt.setAdapter(spinnerArrayAdapter);
		// The stored string is matched against the adapter's items by equality; the default "0"
		// applies only before any save.
		bt.setSelection(spinnerArrayAdapter.getPosition(prefs.getString("BT", "0")));
		try {
			// Both adapters are built inside one try, so a failure in either BService reader
			// leaves both spinners without adapters, while startService below still runs.
			ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, BService.getAvailableFrequencies());
			spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ArrayAdapter<String> spinnerArrayAdapter3 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, BService.getAvailableGovernors());
			spinnerArrayAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bmax.setAdapter(spinnerArrayAdapter2);
			bgov.setAdapter(spinnerArrayAdapter3);
			// Selections are set only after the adapters are attached, since getPosition needs the
			// list to find the saved BMAX and BGOV strings.
			bmax.setSelection(spinnerArrayAdapter2.getPosition(prefs.getString("BMAX", "0")));
			bgov.setSelection(spinnerArrayAdapter3.getPosition(prefs.getString("BGOV", "0")));
		} catch (Exception e) {
		}
		// Runs on every creation; the tests take this intent as the next started service.
		startService(new Intent(this, BService.class));
	}

	public void openCoreManager(View view) {
		startActivity(new Intent(this, coremanager.class));
	}

	public void openScreenProfileSettings(View view) {
		startActivity(new Intent(this, ScreenProfileSettings.class));
	}

	public void savedata_BS(View view) {
		ToggleButton bts = (ToggleButton) findViewById(R.id.bts);
		Spinner bt = (Spinner) findViewById(R.id.bt);
		Spinner bmax = (Spinner) findViewById(R.id.bmax);
		Spinner bgov = (Spinner) findViewById(R.id.bgov);
		savePreferences("BTS", bts.isChecked());
		// Each spinner must have a selected item here, since getSelectedItem returns null when it
		// has none.
		savePreferences("BT", bt.getSelectedItem().toString());
		savePreferences("BMAX", bmax.getSelectedItem().toString());
		savePreferences("BGOV", bgov.getSelectedItem().toString());
		// BService reads BTS in onStart, so it is started again to take the new settings.
		startService(new Intent(this, BService.class));
	}

	private void savePreferences(String key, boolean value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		// commit writes synchronously, so all four values are stored before savedata_BS starts
		// BService again.
		editor.commit();
	}

	private void savePreferences(String key, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
}
