/*
 * Loads a preference screen from XML and wires a Bluetooth-settings entry and a help entry that
 * open other activities. The Bluetooth state receiver lives from onCreate to onDestroy, while the
 * service receiver is registered in onStart and removed in onStop, so connection results and
 * setup-radio broadcasts are handled only while the screen is started. Both receivers forward
 * state to the connect preference, and a connect or disconnect result also shows a toast.
 */
package com.quadetia.android.lib.wellefen;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.quadetia.android.lib.R;

import java.util.logging.Logger;

/**
 * Settings screen for the Wellefen link. While the activity exists, it passes connection results and
 * Bluetooth on/off changes to the connect preference.
 */
public class WellefenSettings extends PreferenceActivity {

    private static final Logger LOGGER = Logger.getLogger(WellefenSettings.class.getName());

    public static final String EXTRA_PICK_STATION = "pickStation";

    /**
     * Each receiver is created once per activity instance, so the same object that is registered
     * is later unregistered.
     */
    private final BroadcastReceiver serviceReceiver = new ServiceReceiver();
    private final BroadcastReceiver btReceiver = new BluetoothReceiver();

    private WellefenConnectPreference connectPref;

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.wellefen_preferences);

        // The "bt_settings" key must exist in the XML, or findPreference returns null here.
        findPreference("bt_settings").setOnPreferenceClickListener(
                new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(final Preference preference) {
                        final Intent btSettingsIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        startActivity(btSettingsIntent);
                        // Returning true marks the click as handled.
                        return true;
                    }
                });

        // The cast requires the "connect_option" entry in the XML to be a WellefenConnectPreference.
        // Both receivers dereference this field.
        connectPref = (WellefenConnectPreference) findPreference("connect_option");

        Preference helpPref = findPreference("help");
        helpPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // ACTION_VIEW with this URI opens it in whatever app handles web links.
                intent.setData(Uri.parse("http://support.livioradio.com"));
                startActivity(intent);
                return true;
            }
        });

        // This registration is paired with the unregister in onDestroy, so Bluetooth on/off
        // changes are tracked even while the activity is stopped.
        registerReceiver(btReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        Log.d(getClass().getSimpleName(), "btReceiver registered for " + BluetoothAdapter.ACTION_STATE_CHANGED);

    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(serviceReceiver, new IntentFilter("com.quadetia.android.action.WELLEFEN_CONNECT_RESULT"));

        final IntentFilter stationFilter = new IntentFilter("com.quadetia.android.action.SETUP_RADIO");
        // Ordered SETUP_RADIO broadcasts reach this receiver before default-priority (0)
        // receivers; it does not abort them, so the others still get the broadcast.
        stationFilter.setPriority(1);
        // One receiver object is registered under two filters, so the single unregisterReceiver
        // call in onStop removes both registrations.
        registerReceiver(serviceReceiver, stationFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(serviceReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(btReceiver);
        Log.d(getClass().getSimpleName(), "btReceiver unregistered");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a "connectionState" extra, such as a setup-radio one, gives
            // null, which is forwarded like a Bluetooth change and shows no toast.
            ConnectionState connectionState = intent
                    .getParcelableExtra("connectionState");

            connectPref.notifyConnectionStateChange(connectionState);
            if (connectionState == ConnectionState.CONNECTED) {
                Toast.makeText(context, R.string.settings_connected_to_wellefen, Toast.LENGTH_SHORT).show();
            } else if (connectionState == ConnectionState.DISCONNECTED) {
                Toast.makeText(context, R.string.settings_disconnected_from_wellefen, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra becomes -1, which matches neither STATE_OFF nor STATE_ON.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            Log.d(getClass().getSimpleName(), "bt receiver received! state: " + state);

            // The transitional TURNING_ON and TURNING_OFF states are ignored; only a finished on
            // or off change is forwarded, passing null instead of a connection state.
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON) {
                connectPref.notifyConnectionStateChange(null);
            }
        }
    }

}
