/*
 * Shows one of three alert dialogs when launched with the player-interrupted action, picked from
 * boolean intent extras: lower the bitrate if offered, otherwise switch to offline songs,
 * otherwise a bad-connection notice. onCreate picks the dialog id, onCreateDialog builds the
 * dialog, and the two click listeners act on the choice and finish the activity. Unless the user
 * opened the prompt themselves, a handler finishes the activity after a delay. A saved-state flag
 * stops the prompt from being shown again when the activity is recreated.
 */
package com.quadetia.android.v1.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.quadetia.android.v1.R;
import com.quadetia.android.v1.queue.QueueService;

import java.util.logging.Logger;

public class PlayerInterruptedActivity extends TrackedActivity { 
	public static final Logger logger = Logger.getLogger(PlayerInterruptedActivity.class.getName());
	public static final String PROMPT_PLAYER_INTERRUPTED = "com.quadetia.android.action.PROMPT_PLAYER_INTERRUPTED";
	public static final String EXTRA_LOW_BITRATE_AVAILABLE = "extraLowerBitrateAvailable";
	public static final String EXTRA_OFFLINE_SONGS_AVAILABLE = "extraSwitchOffline";
	public static final String EXTRA_USER_INITIATED_ACTION = "extraUserInitiatedAction"; 
	private static final int LOWER_BITRATE_DIALOG = 0;
	private static final int BAD_CONNECTION_DIALOG = 1;
	private static final int SWITCH_OFFLINE_DIALOG = 2;
	private static final String DIALOG_SHOWN = "dialogShown";
	/**
	 * Multiplied by 1000 for postDelayed, so 15 becomes a 15000 ms delay.
	 */
	public static final int SECONDS_UNTIL_FINISH = 15; 
	/**
	 * Created only for prompts the user did not open; it stays null when the user-initiated extra
	 * is true.
	 */
	Handler handler; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// onSaveInstanceState always stores DIALOG_SHOWN as true, so after recreation this branch
		// is skipped and neither the dialog nor the timer is started again.
		if (savedInstanceState == null || !savedInstanceState.getBoolean(DIALOG_SHOWN)) {
			Intent intent = getIntent(); 
			if (PROMPT_PLAYER_INTERRUPTED.equals(intent.getAction())) {
				NotificationManager notifManager = (NotificationManager)getApplicationContext().getSystemService(
						Context.NOTIFICATION_SERVICE);
				notifManager.cancel(R.string.notif_lower_bitrate_title);  // Cancel the notification if it is showing
				// Defaults to false, so an intent without this extra is treated as automatic and
				// gets the timed close.
				boolean volunteered = intent.getBooleanExtra(EXTRA_USER_INITIATED_ACTION, false);
				// Order sets precedence: if both the low-bitrate and offline extras are true, only
				// the lower-bitrate dialog is shown.
				if (intent.getBooleanExtra(EXTRA_LOW_BITRATE_AVAILABLE, false)) {//Are we showing the low quality option?
					logger.info("Prompting user to lower bitrate quality");
					showDialog(LOWER_BITRATE_DIALOG);
				} else if (intent.getBooleanExtra(EXTRA_OFFLINE_SONGS_AVAILABLE, false)) {//Are we showing offline?
					logger.info("Prompting user to use offlined songs");
					showDialog(SWITCH_OFFLINE_DIALOG);
				} else {//Tell the user their connection is not strong enough to stream music. 
					logger.info("Prompting user about bad connection");
					showDialog(BAD_CONNECTION_DIALOG);
				}
				if (!volunteered) {//If the user didn't open this themselves, close it automatically after a while.
					handler = new Handler();
					handler.postDelayed(finishTask, SECONDS_UNTIL_FINISH * 1000);
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written whether or not a dialog was actually shown in onCreate.
		outState.putBoolean(DIALOG_SHOWN, true);
	}
	
	/**
	 * Ends the activity even if the dialog is still open and unanswered when the delay runs out.
	 */
	private Runnable finishTask = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) { 
		if (id == LOWER_BITRATE_DIALOG) {
			return new AlertDialog.Builder(PlayerInterruptedActivity.this)
	         .setTitle(R.string.dialog_lower_bitrate_title)
	         .setIcon(R.drawable.dialog_logo)
	         .setMessage(R.string.dialog_lower_bitrate_message)
	         .setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}})
	         .setPositiveButton(R.string.yes, mLowerBitrateListener)
	         .setNegativeButton(R.string.dialog_lower_bitrate_no, mLowerBitrateListener)
	         .create();
		} else if (id == BAD_CONNECTION_DIALOG){
			// Reuses the lower-bitrate title and mLowerBitrateListener but has only a negative
			// button, so only that listener's dismiss-and-finish branch can run.
			return new AlertDialog.Builder(PlayerInterruptedActivity.this)
	         .setTitle(R.string.dialog_lower_bitrate_title)
	         .setIcon(R.drawable.dialog_logo)
	         .setMessage(R.string.dialog_slow_connection_message)
	         .setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}})
	         .setNegativeButton(R.string.okay, mLowerBitrateListener)
	         .create();
		} else if (id == SWITCH_OFFLINE_DIALOG) {
			return new AlertDialog.Builder(PlayerInterruptedActivity.this)
	         .setTitle(R.string.dialog_use_offline_songs_title)
	         .setIcon(R.drawable.dialog_logo)
	         .setMessage(R.string.dialog_use_offline_songs_message)
	         .setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}}
	         )
	         .setPositiveButton(R.string.yes, mToOffline)
	         .setNegativeButton(R.string.cancel, mToOffline)
	         .create();
		} else {//Unknown dialog id
			return null;
		}
		
    }
	
	/**
	 * Any button other than positive, here only Cancel, just finishes without opening the offline
	 * screen.
	 */
	private OnClickListener mToOffline = new OnClickListener() { 
		public void onClick(DialogInterface dialog, int whichButton) {
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {
				// OfflineActivity is started before finish, so the user lands there rather than
				// back where they were.
				Intent i = new Intent(PlayerInterruptedActivity.this, OfflineActivity.class);	
				startActivity(i);
				finish();
			} else {//Negative button - cancel
				finish();
			}
		}
	};
	
	private OnClickListener mLowerBitrateListener = new OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			if (whichButton == DialogInterface.BUTTON_POSITIVE) {//If it's positive, lower the bitrate.
				// Asks QueueService, through a command string extra, to switch the current
				// playback to the low bitrate in place.
				Intent i = new Intent(PlayerInterruptedActivity.this, QueueService.class); 
				i.setAction("com.quadetia.android.action.QUEUE_SERVICE_COMMAND");
				i.putExtra("command", "switchToLowBitrateInPlace");
				startService(i);
				dialog.dismiss();
				finish();
			} else {//Negative button - cancel
				dialog.dismiss();
				finish();
			}
		} 
	};
}
