/*
 * Preference screen, built as a PreferenceActivity, that inflates R.xml.preferences and listens to
 * the default shared preferences while it exists, registering in onCreate and unregistering in
 * onDestroy. Changes to pref_enablepush are copied into MainActivity.pushenabled and call
 * sendRegistrationIdToBackend when switched on or removetoken when switched off. Changes to
 * pref_enablenotifications are only logged.
 */
package tv.welbevio.netweatherradar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class SettingsFragment extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Fires for every change to the default preferences while this screen is alive, including
     * changes made elsewhere in the app.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals("pref_enablenotifications")) {
            findPreference(key);
            Boolean pref = sharedPreferences.getBoolean(key, false);
            if (pref) {
                Log.d("service", "start service");
            } else {
                Log.d("service", "end service");
            }
        }
        if (key.equals("pref_enablepush")) {
            Log.e("prefset", key);
            Log.e("prefsset:", Boolean.toString(sharedPreferences.getBoolean(key, false)));

            // Read with a default of false, so a removed key counts as switched off and leads to
            // removetoken.
            MainActivity.pushenabled = sharedPreferences.getBoolean(key, false);
            if (sharedPreferences.getBoolean(key, false)) {
                MainActivity.sendRegistrationIdToBackend();

            } else {
                MainActivity.removetoken();
            }
        }

    }


}
