package com.quadetia.android.lib.api.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quadetia.android.lib.R;
import com.quadetia.android.lib.util.Encryption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Utility class for generating a Device ID. This ID will uniquely identify
 * each user by checking the id stored in SharedPreferences and generating a
 * new one if it doesn't exist
 */
public final class DeviceIdentifier {
    
    private DeviceIdentifier() { /* Impossible to instantiate */ }
   
    // Name of the hidden file holding the device id
	private static final String ID_FILE = ".gsDeviceId";
	
	/**
	 * The unique device ID.
	 */
	private static String deviceId;

	/**
	 * Returns a unique ID for the current android device. It is the MD5 hash
	 * of the telephony device id, or of ANDROID_ID if there is none. If
	 * neither is usable, an id is loaded from SharedPreferences or the id file,
	 * or generated from a random UUID.
	 * 
	 * The ID is cached in memory.
	 * 
	 * @return The Unique ID for the device.
	 */
	public static synchronized String getDeviceId(Context context) {
		// Once set, the id never changes for the life of the process, and later calls ignore the
		// context.
		if (deviceId != null) {
		    return deviceId;
		}
        final TelephonyManager telMgr = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        final String manDeviceID = telMgr.getDeviceId();
        // The raw telephony id stays in the field only briefly. It is hashed before this method
        // returns, so callers never see it unhashed.
        deviceId = manDeviceID;
        
        Log.w("DeviceIdentifier", "telephony device id present: " + (deviceId != null));
        
        if (deviceId == null || deviceId.contentEquals(""))
        {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            
            Log.w("DeviceIdentifier", "ANDROID_ID present: " + (androidId != null));
            
            // A null ANDROID_ID, or this one specific value, is treated as unusable and falls back
            // to a stored or random id.
            if (androidId == null || androidId.contentEquals("9774d56d682e549c"))
            {
                // genUUID also assigns deviceId itself, so this assignment only repeats it.
                deviceId = genUUID(context);
            } else {
                deviceId = Encryption.MD5(androidId);
            }
        }
        else
        {
            deviceId = Encryption.MD5(deviceId);
        }
	
		return deviceId;
	}

	/**
	 * Lookup order is preferences, then the id file, then a new random id. An id from preferences
	 * or the file is returned as stored and not hashed again. A new one is already an MD5 string.
	 */
	private static String genUUID(Context context)
	{
        // Check for a preference value
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The empty-string default means "not in preferences".
        deviceId = prefs.getString(context.getString(R.string.prefs_deviceId), "");
        Log.w("DeviceIdentifier", "device id from prefs is " + deviceId);
        
        final File f = getWriteDirectory(context);
        
        // if device id is non-empty, verify it's also written to file system
        if (!deviceId.contentEquals("")) {
            // Restores the file when preferences still hold the id but the file is gone. A failure
            // is only logged.
            if (!f.exists()) {
                try {
                    writeFile(f, deviceId);
                } catch (final Exception e1) {
                    Logger.getLogger(DeviceIdentifier.class.getName())
                            .warning(e1.getClass().getSimpleName()
                                    + " caught re-writing device id file: "
                                    + e1.getMessage());
                }
            }
        } else {
            // If no device id in prefs, load from filesystem
            if (f.exists()) {
                try {
                    // An id read from the file is not copied into preferences, so every process
                    // start reads the file again. An empty file yields "", which leads to a new id
                    // that overwrites it.
                    deviceId = readFile(f);
                    Log.w("DeviceIdentifier", "device id loaded from sd is " + deviceId);
                } catch (final IOException e) {
                    Logger.getLogger(DeviceIdentifier.class.getName())
                    .warning(e.getClass().getSimpleName()
                            + " caught reading device id file: "
                            + e.getMessage());
                }
            }
        }

		// If we are still not able to get our id then generate one using
		// MD5 of a random UUID
		if (deviceId.contentEquals("")) {
			deviceId = Encryption.MD5(UUID.randomUUID().toString());
	        Log.w("DeviceIdentifier", "generated device id is " + deviceId);

			// Add generated id to preferences as a place to store it
            prefs.edit().putString(context.getString(R.string.prefs_deviceId), deviceId).commit();

			// Write the file as well
			try {
                writeFile(f, deviceId);
            } catch (final IOException e) {
                Logger.getLogger(DeviceIdentifier.class.getName())
                        .warning(e.getClass().getSimpleName()
                                + " caught writing device id file: "
                                + e.getMessage());
            }
		}
		return deviceId;
	}

	/**
	 * Reads the file from the filesystem, returning the bytes from it as a
	 * <code>String</code>
	 * 
	 * @param installFile
	 *            The File to read
	 * @return The contents of the file
	 * @throws IOException
	 *             If there is a problem reading the file
	 */
	private static String readFile(final File installFile) throws IOException {
		final RandomAccessFile f = new RandomAccessFile(installFile, "r");
		try {
			final byte[] bytes = new byte[(int) f.length()];
			f.readFully(bytes);
			// Decodes with the platform default charset, the same one writeFile encodes with, so a hex
			// id round-trips.
			return new String(bytes);
		} finally {
			f.close();
		}
	}

	/**
	 * Writes the content to the provided <code>File</code>
	 * 
	 * @param installFile
	 *            The file to write
	 * @param id
	 *            The content of the file
	 * @throws IOException 
	 */
	private static void writeFile(final File installFile, final String id) throws IOException
	{
		// Replaces any existing file content.
		final FileOutputStream out = new FileOutputStream(installFile);
		try {
			out.write(id.getBytes());
		} finally {
			out.close();
		}
	}

	/**
	 * @return A hidden file on the SDCard if it is available, otherwise a
	 *         location on the phone filesystem.
	 */
	private static File getWriteDirectory(Context context) {
		// The location depends on the mount state at call time. An id written to internal storage
		// while the SD card is unmounted is not found once it is mounted again, and the reverse.
		if (Environment.MEDIA_MOUNTED.contentEquals(Environment.getExternalStorageState())) {
			return new File(Environment.getExternalStorageDirectory(), ID_FILE);
		} else {
			return new File(context.getFilesDir(), ID_FILE);
		}
	}
}
