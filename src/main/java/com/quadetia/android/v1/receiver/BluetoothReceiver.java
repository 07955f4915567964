package com.quadetia.android.v1.receiver;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.quadetia.android.lib.wellefen.DeviceHelper;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.queue.QueueService;
import com.quadetia.android.v1.queue.RemoteControlResponder;

import java.util.logging.Logger;

/**
 * Reacts to Bluetooth link changes. For audio devices it can claim the global remote control, and
 * it pauses playback when they disconnect. It also auto-launches the app for bonded Wellefen kits.
 */
public class BluetoothReceiver extends BroadcastReceiver {

    private static final Logger logger = Logger.getLogger(
        BluetoothReceiver.class.getName());
    /**
     * Cached pairing flag; null means not yet read from preferences.
     */
    private static Boolean hasPairedWithWellefen;

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = (BluetoothDevice)
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        BluetoothClass bClass = device.getBluetoothClass();
        // Without a class the device cannot be classified, so the event is dropped, including
        // Wellefen detection.
        if (bClass == null) {
            logger.warning("getBluetoothClass() returned null");
            return;
        }

        /*
         * This will check if the Intent is for an Audio device, based on its major class;
         * the "Audio/Video" and "Uncategorized" major classes are treated as audio devices.
         */
        int deviceClass = bClass.getMajorDeviceClass();
        boolean isAudioDevice = false;
        SharedPreferences prefs = null;
        // Stays false for non-audio devices, so only audio or uncategorized devices register or
        // unregister the remote control; the preference defaults to true.
        boolean stealFocus = false;
        if (deviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO) {
            isAudioDevice = true;
        } else if (deviceClass == BluetoothClass.Device.Major.UNCATEGORIZED) {
            isAudioDevice = true;
        }
        if (isAudioDevice) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
            stealFocus = prefs.getBoolean(context.getString(
                R.string.prefs_steal_bluetooth_focus), true);
        }
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            if (stealFocus) {
                logger.info("stealing global audio focus");
                RemoteControlResponder.getRemoteControlResponder(context).registerGlobalRemoteControl();
            }

            /*
             * Check the name of the device to determine if it is a Wellefen device,
             * and then launch the app automatically.
             */
            if (DeviceHelper.isWellefenDevice(device.getName())) {
                logger.info("paired with a Wellefen kit!");
                // prefs is only loaded above for audio devices, so a Wellefen kit of another class
                // still needs it here.
                if (prefs == null) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(context);
                }
                // The cache is updated before persisting so hasPairedWithWellefen() returns true at
                // once.
                hasPairedWithWellefen = true;
                prefs.edit().putBoolean(context.getString(
                    R.string.prefs_wellefen_has_paired), true).commit();

                // A connected but unbonded Wellefen kit is recorded as paired but does not start the
                // app.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    logger.info("paired with a recognized Wellefen kit, starting app...");
                    // launch the app
                    PackageManager manager = context.getPackageManager();
                    Intent i = manager.getLaunchIntentForPackage(context.getPackageName());
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    context.startActivity(i);
                }

            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            if (stealFocus) {
                logger.info("unregistering global audio focus");
                RemoteControlResponder.getRemoteControlResponder(context).unregisterGlobalRemoteControl();
            }
            if (isAudioDevice) {
                Intent i = new Intent(context, QueueService.class);
                // peekService never starts or binds the service; it returns null unless
                // QueueService is already bound, so nothing is started just to pause it.
                QueueService.LocalBinder binder = (QueueService.LocalBinder) peekService(context, i);
                
                /*
                 * Pause the player if QueueService is running.
                 */
                if (binder != null) {
                    binder.getService().pause();
                }
            }
        }
    }

    /**
     * @return true if user has ever paired with a Wellefen device that we recognized.
     */
    public static boolean hasPairedWithWellefen(Context context, SharedPreferences prefs) {
        // Preferences are read once per process; later calls return the cached value and ignore
        // prefs.
        if (hasPairedWithWellefen == null) {
            hasPairedWithWellefen = prefs.getBoolean(
                context.getString(R.string.prefs_wellefen_has_paired),
                false);
        }
        logger.info("has paired with a Wellefen kit? " + hasPairedWithWellefen);
        return hasPairedWithWellefen;
    }

    /**
     * @return true if user has ever paired with a Wellefen device that we recognized.
     */
    public static boolean hasPairedWithWellefen(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return hasPairedWithWellefen(context, prefs);
    }

}
