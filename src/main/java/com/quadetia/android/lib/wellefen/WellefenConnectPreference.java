/*
 * Shows and toggles the Wellefen link as a checkbox setting. updateState maps a ConnectionState to
 * the title, summary, enabled flag and check mark, and a missing or disabled Bluetooth adapter
 * overrides every state. A click disables the setting and posts a delayed connect or disconnect
 * command to ConnectHandler, which starts or stops WellefenService and schedules a timeout that
 * rereads the service state. notifyConnectionStateChange clears all pending handler messages,
 * including the timeout, before applying the new state.
 */
package com.quadetia.android.lib.wellefen;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;

import com.quadetia.android.lib.R;

import java.util.logging.Logger;

/**
 * Custom pref that shows the connect state of the Wellefen SDK
 *
 */
public class WellefenConnectPreference extends CheckBoxPreference {
	/**
	 * Built with the no-argument Handler constructor, so its messages run on the looper of the
	 * thread that creates this preference.
	 */
	private final Handler handler =  new ConnectHandler();
	private final String connectToWellefen;
	private final String connectToWellefenSummary;
	private final String disconnectFromWellefen;
	private final String disconnectFromWellefenSummary;
	private final String btNotEnabled;
	private final String pairRequired;
	private final String connecting;
	private final String disconnecting;
	private final BluetoothAdapter btAdapter;

	public WellefenConnectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.connectToWellefen = context.getString(R.string.settings_connect_to_wellefen_title);
		this.connectToWellefenSummary = context.getString(R.string.settings_connect_to_wellefen_summary);
		this.disconnectFromWellefen = context.getString(R.string.settings_disconnect_from_wellefen_title);
		this.disconnectFromWellefenSummary = context.getString(R.string.settings_disconnect_from_wellefen_summary);
		this.connecting = context.getString(R.string.settings_wellefen_connecting);
		this.disconnecting = context.getString(R.string.settings_wellefen_disconnecting);
		this.btNotEnabled = context.getString(R.string.settings_connect_bt_required_summary);
		this.pairRequired = context.getString(R.string.settings_connect_first_pair_summary);
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		
	}
	
	/**
	 * Notifies this preference of a change in connection state
	 * @param state
	 */
	void notifyConnectionStateChange(final ConnectionState state) {
		//update the status based on the service connection status
		handler.removeCallbacksAndMessages(null);
		// The removal above also cancels any delayed connect or disconnect command that has not
		// yet reached the service.
		updateState(state);
	}
	
	private void updateState(final ConnectionState state) {
		if (state != null) {
			Log.d("WellefenConnectPreference", "updating state for: " + state.name());
		}
		// With Bluetooth off or absent, the setting is always disabled and unchecked, whatever the
		// state.
		if (btAdapter != null && btAdapter.isEnabled()) {
			if (state == ConnectionState.DISCONNECTED) {
				setTitle(connectToWellefen);
				setSummary(connectToWellefenSummary);
				setEnabled(true);
				this.setChecked(false);
			} else if (state == ConnectionState.CONNECTING) {
				this.setTitle(connectToWellefen);
				this.setSummary(connecting);
				this.setEnabled(false);
				this.setChecked(true);
			} else if (state == ConnectionState.CONNECTED) {
				setTitle(disconnectFromWellefen);
				setSummary(disconnectFromWellefenSummary);
				setEnabled(true);
				this.setChecked(true);
			} else if (state == null) {
				Logger.getLogger(getClass().getName()).warning("connection state for update is null");
			}
		} else {
			//no bluetooth
			Log.d("WellefenConnectPreference", "bt adapter is null or not enabled: ");
			setTitle(connectToWellefen);
			setSummary(btNotEnabled);
			setEnabled(false);
			this.setChecked(false);
		}
	}
	
	@Override
	protected void onAttachedToHierarchy(PreferenceManager pm) {
		super.onAttachedToHierarchy(pm);
		Log.d("WellefenConnectPreference", "onAttachedToHierarchy!");
		// Reads the service's static state, so the setting is correct when shown even if no change
		// was notified.
		updateState(WellefenService.getConnectionState());
	}
	
	@Override
	protected void onClick() {
		//if it's connected, then click to disconnect
		setEnabled(false);
		Message msg = null;
		// Any state other than CONNECTED, including null and CONNECTING, leads to a connect
		// request.
		if (ConnectionState.CONNECTED == WellefenService.getConnectionState()) {
			setSummary(disconnecting);
			msg = handler.obtainMessage(ConnectHandler.DISCONNECT, getContext());
		} else {
			//else connect using the saved connection
			handler.removeCallbacksAndMessages(null);
			setSummary(connecting);
			msg = handler.obtainMessage(ConnectHandler.CONNECT, getContext());
		}
		
		// The context travels as the message object, and the command runs 250 ms later on the
		// handler.
		handler.sendMessageDelayed(msg, 250);
	
	}
	//Handler to push start and stop calls of the service
	private class ConnectHandler extends Handler {
		static final int CONNECT = 1;
		static final int DISCONNECT = 2;
		static final int TIMEOUT = 3;
		public ConnectHandler() {
			super();
		}
		@Override
		public void handleMessage(Message msg) {
			Log.d("WellefenConnectPreference", "received command to handle: "+ msg.what);
			// TIMEOUT messages carry no object, so c is null for them and only the timeout branch
			// applies.
			final Context c = (Context)msg.obj;
			if (msg.what == CONNECT && c != null) {
				Intent i = new Intent(c, WellefenService.class);
				i.setAction("serviceCmd");
				i.putExtra("command", "connectSaved");
				c.startService(i);
				// After 10 s the state is read again from WellefenService, unless
				// notifyConnectionStateChange removes this timeout first.
				sendEmptyMessageDelayed(ConnectHandler.TIMEOUT, 10000);
			} else if (msg.what == DISCONNECT && c != null) {
				Intent i = new Intent(c, WellefenService.class);
				// Stopping the service is the disconnect; the same 10 s timeout rereads the state
				// if no change is notified first.
				c.stopService(i);
				sendEmptyMessageDelayed(ConnectHandler.TIMEOUT, 10000);
			} else if (msg.what == TIMEOUT) {
				//Assume it timed out
				updateState(WellefenService.getConnectionState());
			}
		}
	}
	

}
