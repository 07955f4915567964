package com.quadetia.android.v1.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quadetia.android.lib.api.APIRequestHandler;
import com.quadetia.android.lib.api.UserManager;
import com.quadetia.android.lib.logging.LogFileManager;
import com.quadetia.android.lib.logging.LoggerControl;
import com.quadetia.android.lib.util.BuildVersion;
import com.quadetia.android.lib.util.FixedProgressDialog;
import com.quadetia.android.lib.util.NetworkUtil;
import com.quadetia.android.lib.util.TelephonyTypeString;
import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Settings screen for logging: turning logging and verbose logging on or off, and uploading the
 * log files over HTTP POST. Verbose logging is only turned on after the user confirms a warning
 * dialog.
 */
public class SettingsLoggerActivity extends TrackedPreferenceActivity {
	static private final Logger logger = Logger.getLogger(SettingsLoggerActivity.class.getName());

	/**
	 * A reference to the current activity. Utilized when creating the Dialogs.
	 */
	static private Activity CURRENT_ACTIVITY;
	
	// Dialog identifiers	
	static private final int ENABLE_VERBOSE_DIALOG = 1;
	static private final int ANONYMOUS_SEND_LOGS_DIALOG = 2;
	static private final int SEND_LOGS_DIALOG = 3;

	// Application data
	private SharedPreferences prefs;
	private ApplicationState application;
	private LoggerControl loggerControl;
	
	// Current AsyncTask tracking
	private static SendLogsTask sendLogsTask;
	
	private Preference sendLogs;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate so it already points at this instance when a dialog is built.
		// The progress dialog uses it as its context, and onPostExecute dismisses through it.
		// Because it is static, the most recently created instance wins.
		CURRENT_ACTIVITY = this;
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.logger_preferences);
		
		// Initialize Variables
		this.prefs = getSharedPreferences(this.getString(R.string.prefs_name), MODE_PRIVATE);
		this.application = (ApplicationState) this.getApplication();
		this.loggerControl = LoggerControl.getInstance(this);

		// Get references to preferences
		Preference enableLogs = findPreference(this.getString(R.string.prefs_isLogging));
		CheckBoxPreference enableVerbose = (CheckBoxPreference) findPreference(this.getString(R.string.prefs_isLoggingVerbose));
		this.sendLogs = this.findPreference(this.getString(R.string.prefs_sendLogs));
		
		// Check if the device is in an offline state (allowing a user to send the logs is irrelevant because it is waste of time)
		this.sendLogs.setEnabled(!ApplicationState.getInstance().isOfflineOrDisconnected());
		
		/* Send Logs Preference */
		this.sendLogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// If in anonymous mode, show the prompt to input an email address
				if (ApplicationState.Mode.ANONYMOUS.equals(ApplicationState.getMode())) {
	            	// Anonymous users have no account email, so the address comes from this
	            	// dialog, and the dialog starts the task itself.
	            	SettingsLoggerActivity.this.showDialog(ANONYMOUS_SEND_LOGS_DIALOG);
				} else { // start the async task
                	// Only if a task isn't going already
                	if (sendLogsTask == null) {
                		// The reference is static, so only one upload runs at a time across
                		// instances of this screen. It is reset to null in onPostExecute or onCancelled.
                		sendLogsTask = new SendLogsTask(null);
                		sendLogsTask.execute();
                	}
				}
				
				// The return value can return false in onPreferenceClick because this only
				//  changes the state of the Preference between enabled/disabled
				return false;
			}
		});
		
		/* The logs option is only enabled when external storage is mounted */
		String mediaState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
			enableLogs.setEnabled(true);
		} else {
			enableLogs.setEnabled(false);
		}

		/* Disable/Enable Logging Treeview */
		enableLogs.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pref, Object objValue) {
				// A null new value returns false and leaves the stored value unchanged. Otherwise
				// logging control is updated first, then true lets the preference save the new
				// state.
				boolean retval = false;
				Boolean newValue = (Boolean) objValue;

				// When the value changes, it also needs to change whether or not logging is enabled/disabled
				if (newValue != null) {
					if (newValue.booleanValue()) {
						// Enable logging
						SettingsLoggerActivity.this.loggerControl.enableLogging(application);
					} else {
						SettingsLoggerActivity.this.loggerControl.disableLogging(application);
					}

					retval = true;
				}

				return retval;
			}
		});

		/* Disable/Enable Verbose Logging Treeview */
		enableVerbose.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference pref, Object objValue) {
				CheckBoxPreference verboseLogging = (CheckBoxPreference) pref;
				Boolean newValue = (Boolean) objValue;

				// When the value changes, it also needs to change whether or not logging is enabled/disabled
				if (newValue != null && verboseLogging != null) {
					// If the newly set value is to disable, then this is allowed immediately
					//  otherwise, they want to enable, and we have to cancel it for now until they
					//  acknowledge the risks.
					if (!newValue.booleanValue()) {
						// Disable verbose logging.
						SettingsLoggerActivity.this.loggerControl.disableVerboseLogging();
						return true;
					} else {
						// Show dialog for verification of our enabling of verbose
						SettingsLoggerActivity.this.showDialog(ENABLE_VERBOSE_DIALOG);
					}
				}

				// Returning false keeps the box unchecked while the warning dialog is open. The
				// dialog's positive button checks it itself.
				return false;
			}
		});
	}

	
	/**
	 * showDialog creates each dialog once per id for this activity and reuses it afterwards, so
	 * the email field keeps its last text between showings. Unknown ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		// Displays a dialog warning about enabling verbose logging
		case ENABLE_VERBOSE_DIALOG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.settings_logging_warning))
					.setCancelable(true)
					.setPositiveButton(R.string.yes_enable,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Actually enabled the Verbose option, however don't change mode
									CheckBoxPreference verboseLogging = (CheckBoxPreference) findPreference(SettingsLoggerActivity.this
											.getString(R.string.prefs_isLoggingVerbose));
									// setChecked does not invoke the change listener, so this does
									// not reopen the warning dialog.
									verboseLogging.setChecked(true);
									SettingsLoggerActivity.this.prefs.edit().putBoolean(
											SettingsLoggerActivity.this.getString(R.string.prefs_isLoggingVerbose), true).commit();
									SettingsLoggerActivity.this.loggerControl.enableLogging(SettingsLoggerActivity.this.application);
								}
							}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;

		// Ask the user to enter their e-mail address to send the logs
		//  so that something can be done with the logs anonymously
		case ANONYMOUS_SEND_LOGS_DIALOG:
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View v = inflater.inflate(R.layout.send_logs_dialog, null, false);
			final EditText editText = (EditText) v.findViewById(R.id.email_address_form);
			
			dialog = new AlertDialog.Builder(this)
								.setTitle(R.string.anonymous_send_logs_title)
								.setView(v)
								.setMessage(R.string.anonymous_send_logs_message)
								.setCancelable(true)
								.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String email = editText.getText().toString();
										
		                            	Pattern patt = Pattern.compile("^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		                            	Matcher matcher = patt.matcher(email);
		                            	boolean success = matcher.matches();
		                            	
		                            	if (success) {
		                            		// Only if a task isn't going already
		                                	if (sendLogsTask == null) {
		                                		sendLogsTask = new SendLogsTask(email);
		                                		sendLogsTask.execute();
		                                	}
		                            	} else {
		                            		// The dialog still closes after this button, so the
		                            		// user has to reopen it to try again.
		                            		Toast.makeText(SettingsLoggerActivity.this, "Please enter a valid e-mail address.", Toast.LENGTH_LONG).show();
		                            	}
									}
								})
								.setNegativeButton(R.string.no_thanks, null)
								.create();
			
			break;
			
			/**
			 * Dialog to be shown while sending the logs to the server
			 */
		case SEND_LOGS_DIALOG:			
			// Uses the same CURRENT_ACTIVITY instance that onPostExecute later dismisses this
			// dialog from.
			FixedProgressDialog dialog2 = new FixedProgressDialog(CURRENT_ACTIVITY);
			dialog2.setIndeterminate(true);
            dialog2.setCancelable(true);
            dialog2.setMessage("Sending Logs...");
            dialog2.setOnCancelListener(new OnCancelListener() {
            	@Override
            	public void onCancel(DialogInterface dialog) {
            		if (sendLogsTask != null) {
            			// The flag and the abort come first, so the loop stops before the next
            			// file and any POST in flight ends. cancel(true) then interrupts the
            			// background thread.
            			sendLogsTask.cancelRequest();
            			sendLogsTask.cancel(true);
            		}
            	}
            });
            dialog = dialog2;
            break;
		}

		return dialog;
	}
	
	/**
	 * Asynchronous tasks to be used back in the main thread loop for sending Logs over an HTTP Post
	 */
	private class SendLogsTask extends AsyncTask<Void, String, Void> {		
		// Cancel hook, set when the user cancels the file transfer
		boolean isCancelled = false;
		HttpPost currentPost = null;
		String email = null;

		public SendLogsTask(String email) {
			super();
			this.email = email;
		}
		
		@Override
    	protected void onPreExecute() {
			SettingsLoggerActivity.this.showDialog(SEND_LOGS_DIALOG);
        }
		
		@Override
		protected Void doInBackground(Void... params) {
			/**
			 * Current Tasks:
			 * 	1.) Retrieve User Information, create connection
			 * 	2.) Retrieve Logs from the Collector
			 * 	3.) Upload logs to the server
			 */
			this.publishProgress("Collecting User Data");
			// Every parameter is appended with a leading '&', so the host string has to carry a
			// query part already.
			StringBuilder target = new StringBuilder(NetworkUtil.applyHostSetting(getString(R.string.logscript_host), false));
			
			// A null email means the user is not anonymous, so the logged-in user's address is
			// used.
			if (this.email == null) {
				target.append("&email_address=");
				target.append(URLEncoder.encode(UserManager.getInstance().getLoggedInUser(getApplication()).getEmailAddress()));
			} else {
				target.append("&email_address=" + URLEncoder.encode(this.email));
			}
			
			target.append("&userID=" + UserManager.getInstance().getLoggedInUser(getApplication()).getUserId());
			target.append("&username=");
			target.append(URLEncoder.encode(UserManager.getInstance().getLoggedInUser(getApplication()).getUsername()));
			target.append("&mobileID=");
			
			long mobileID = APIRequestHandler.getEnvVarsInfo(application).mobileId;
			target.append(mobileID);
			
			TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (teleManager != null) {
				target.append("&deviceID=");
				target.append(teleManager.getDeviceId());
				target.append("&network_type=");
				target.append(URLEncoder.encode(TelephonyTypeString.getString(teleManager.getNetworkType())));
				target.append("&operator_name=");
				target.append(URLEncoder.encode(teleManager.getSimOperatorName()));
			}
			
			target.append("&app_version=");
			target.append(((ApplicationState) getApplication()).getVersionName());
			target.append("&sdk_version=");
			target.append(BuildVersion.SDK_INT);
			target.append("&phone_model=");
			target.append(URLEncoder.encode(android.os.Build.MODEL));
			
			this.publishProgress("Sending Log Files");
			
			try {
				LogFileManager logFileManager = LogFileManager.getInstance(application);
				
				synchronized (logFileManager) {
					// Only send logs while the log file manager is enabled
					if (logFileManager.isEnabled()) {
						// Compression runs before the list is taken and under the same lock, so
						// the listed files are the compressed set. Code that also synchronizes on
						// the manager waits until the whole upload finishes.
						logFileManager.compressLogs();
						
						String[] logList = logFileManager.getLogList();
						
						if (logList != null) {
							for (String file : logList) {
								// Don't interrupt during file transfer; simply refuse to accept files
								if (isCancelled) {
									// Cancellation is checked only between files. A transfer
									// already running is stopped by the abort in cancelRequest
									// instead.
									break;
								}
								
								DefaultHttpClient httpClient = null;
								InputStream is = null;
								try {
									httpClient = new DefaultHttpClient();
									
									// Synchronized such that when changing the value of currentPost; cancellation is guaranteed to happen
									synchronized(this) {
										// Each file gets its own POST to the same target plus
										// "&filename=" and the file's name.
										currentPost = new HttpPost(target.toString() + "&filename=" + file);
									}
									
									is = logFileManager.getRawLogStream(file);
									File f = logFileManager.getLogFile(file);

									currentPost.addHeader("Content-Type", "text/x-gzlog");
									// The declared length comes from the file on disk, so it has
									// to match the bytes the raw stream yields.
									currentPost.setEntity(new InputStreamEntity(is, f.length()));
									// An abort from cancelRequest makes this throw. The
									// IOException handler logs it, and the loop then stops at the
									// isCancelled check.
									HttpResponse response = httpClient.execute(currentPost);
									logger.info("Posted log data [" + file + "] to " + getString(R.string.logscript_host) + ". Status Code: " + response.getStatusLine());
									is.close();
								} catch (IOException e) {
									// just skip and keep trucking, simply an issue with that file.
									logger.log(Level.WARNING, "IOException encountered while sending log data [" + file + "] to [" + getString(R.string.logscript_host) + "]; skipping file.", e);
								} finally {
									if (is != null) {
										try {
											is.close();
										} catch (IOException e) {
											logger.log(Level.WARNING, "Unable to close log stream [" + file + "].", e);
										}
									}
									if (httpClient != null) {
										httpClient.getConnectionManager().shutdown();
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Just exit after logging.
				logger.log(Level.WARNING, "Exception encountered while reading log files; aborting.", e);
			}
			
			return null;
		}
		
		/**
		 * Published progress strings are not shown anywhere.
		 */
		@Override
		protected void onProgressUpdate(String... values) {
		}
		
		@Override
		protected void onCancelled() {
			// Clearing the static reference lets the next click start a new upload.
			SettingsLoggerActivity.sendLogsTask = null;
		}
		
		@Override
		protected void onPostExecute(Void Result) {
			// Remove the dialog, we're done with uploading the logs
			SettingsLoggerActivity.CURRENT_ACTIVITY.dismissDialog(SEND_LOGS_DIALOG);
			
			// The message reflects only the cancel flag, not whether any file was actually posted.
			if (this.isCancelled) {
				Toast.makeText(getApplicationContext(), "Log Transfer Cancelled. Logs were not sent.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), "Logs were sent.", Toast.LENGTH_SHORT).show();
			}
			
			// Clearing the static reference lets the next click start a new upload.
			SettingsLoggerActivity.sendLogsTask = null;
		}
		
		/**
		 * Cancels this request, but also clears out any other resources used by
		 * this AsyncTask (namely, the current connection's POST object)
		 */
		public void cancelRequest() {
			// Indicate that it is now cancelled
			this.isCancelled = true;
			
			// Release the HttpPost
			synchronized(this) {
				// Locked on the task, like the assignment of currentPost, so the abort hits the
				// POST created most recently.
				if (this.currentPost != null) {
					this.currentPost.abort();
				}
			}
		}
	}
}
