package com.quadetia.android.lib.wellefen;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Gets the list of bonded devices
 *
 */
public class DeviceHelper {
	private static DeviceHelper instance;

	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public synchronized static DeviceHelper getDeviceHelper() {
		if (instance == null) {
			instance = new DeviceHelper();
		}
		return instance;
	}
	
	/**
	 * get the list of bonded devices and discover if any of these are WELLEFEN devices
	 * @return
	 */
	public Set<BluetoothDevice> getBondedDevices() {
		// Returns an empty set, never null, when the device has no Bluetooth adapter.
		Set<BluetoothDevice> wellefenDevices = new HashSet<BluetoothDevice>();
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null) {
			Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
			for (BluetoothDevice d: bondedDevices) {
				Log.d("DeviceHelper", "bluetooth device... "+ d.getName() + " at "+ d.getAddress());
				if (isWellefenDevice(d.getName())) {
					wellefenDevices.add(d);
				}
			}
		}
		return wellefenDevices;
	}
	
	/**
	 * Checks to see if the device name indicates this is a WELLEFEN device
	 * @param deviceName
	 * @return
	 */
	public static boolean isWellefenDevice(final String deviceName) {
		// "lvc03g" matches in any case, while "fireplug" must be lower case; for example
		// "LVC03G-1" matches and "FirePlug" does not. A null name never matches.
		return ((deviceName != null) && (deviceName.toLowerCase().contains("lvc03g") || deviceName.contains("fireplug")));
	}
}
