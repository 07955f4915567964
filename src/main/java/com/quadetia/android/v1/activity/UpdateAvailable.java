/*
 * Decides which software-update prompt to show and builds it as a managed dialog. onCreate reads
 * the change list and version name from the launching intent into static fields, checks external
 * storage, free space, the downloaded APK file and a must-update-by preference, then picks one of
 * six dialog ids for showDialog. onCreateDialog inflates one shared layout for every id, fills in
 * the version name and change list, and then removes or relabels its inner button and warning
 * text. Buttons either start UpdateService to download, or open the APK with the system installer,
 * and then finish the activity.
 */
package com.quadetia.android.v1.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadetia.android.v1.ApplicationState;
import com.quadetia.android.v1.R;
import com.quadetia.android.v1.service.UpdateService;

import java.io.File;
import java.util.logging.Logger;

public class UpdateAvailable extends TrackedActivity
{
    /**
     * Logs under UpdateService's class name, so this activity's messages appear alongside the
     * service's.
     */
    public static final Logger logger = Logger.getLogger(UpdateService.class.getName());
    /**
     * Bundle key written by onSaveInstanceState and read in onCreate to tell a fresh launch from a
     * recreation.
     */
    private static final String UPDATE_DIALOG_SHOWN = "updateDialogShown";

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; they must stay distinct.
     */
    private static final int DOWNLOAD_UPDATE_DIALOG = 0;
    private static final int INSTALL_UPDATE_DIALOG = 1;
    private static final int FORCE_DOWNLOAD_UPDATE_DIALOG = 2;
    private static final int FORCE_INSTALL_UPDATE_DIALOG = 3;
    private static final int NO_SD_DIALOG = 4;
    private static final int NOT_ENOUGH_SPACE_DIALOG = 5;

    /**
     * Static so that onCreateDialog can still read them after a recreation, when onCreate skips
     * reading the intent. A missing extra leaves null here, and onCreateDialog's try block absorbs
     * the resulting failure.
     */
    private static String changes = "";
    private static String versionName = "";

    @Override
    protected void onCreate(final Bundle inState)
    {
        super.onCreate(inState);
        // Drops the activity's title bar, since all content is in the dialog; the framework
        // requires this call before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Stays false on a first launch, where inState is null; it is true only when the saved
        // state came from onSaveInstanceState.
        boolean dialogShown = false;
        if(inState != null)
        {
            dialogShown = inState.getBoolean(UPDATE_DIALOG_SHOWN);
        }

        // The selection runs once per prompt. After a rotation or other recreation, the Activity
        // itself restores dialogs opened with showDialog, so nothing is chosen again.
        if(!dialogShown)
        {
            final Intent intent = getIntent();
            changes = intent.getStringExtra("changes");
            versionName = intent.getStringExtra("versionName");

            // Check free space on SD
            long freeBytes = 0;
            // freeBytes stays 0 when storage is not mounted, but that case is caught first by the
            // no-SD branch below.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                final StatFs stat = new StatFs(UpdateService.SD_ROOT);
                // Casting to long before multiplying avoids int overflow. For example, 1,000,000
                // blocks times 4,096 bytes is 4,096,000,000, which exceeds int's 2,147,483,647.
                freeBytes = (long) stat.getAvailableBlocks() * stat.getBlockSize();
            }

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationState.getInstance());
            // A value of 0, the default, means no deadline. Any positive value is compared with
            // System.currentTimeMillis, so it is epoch milliseconds.
            final long mustUpdateBy = prefs.getLong(getString(R.string.prefs_must_update_by), 0);

            // The file name is appended directly to APK_WRITE_DIR, so that directory string must
            // end with a separator. The same path is rebuilt in both install click handlers.
            final File apk = new File(UpdateService.APK_WRITE_DIR + "update.apk");

            // No SD card
            if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()) == false)
            {
                logger.info("Showing no sd found for update dialog");
                showDialog(NO_SD_DIALOG);
            }

            // If we don't have enough space on the SD card to download the apk
            else if( apk.exists() == false && freeBytes < 10000000)
            {
                logger.info("Showing not enough space found for update dialog: Free bytes: " + freeBytes);
                showDialog(NOT_ENOUGH_SPACE_DIALOG);
            }
            // Forcing them to update
            else if (apk.exists() && mustUpdateBy > 0 && System.currentTimeMillis() > mustUpdateBy)
            {
                logger.info("Forcing an install... currentTime: " + System.currentTimeMillis() + " mustUpdateBy: " + mustUpdateBy);
                showDialog(FORCE_INSTALL_UPDATE_DIALOG);
            }
            // Forcing to download update
            else if (mustUpdateBy > 0
                    && System.currentTimeMillis() > mustUpdateBy)
            {
                logger.info("Forcing a download... currentTime: " + System.currentTimeMillis() + " mustUpdateBy: " + mustUpdateBy);
                showDialog(FORCE_DOWNLOAD_UPDATE_DIALOG);
            }
            // An APK has already been downloaded
            else if (apk.exists())
            {
                logger.info("Showing a standard install update dialog...");
                showDialog(INSTALL_UPDATE_DIALOG);
            }
            // Need to download update
            else
            {
                logger.info("Showing a standard download update dialog...");
                showDialog(DOWNLOAD_UPDATE_DIALOG);
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Always true, so any recreation after the first creation skips the dialog selection in
        // onCreate.
        outState.putBoolean(UPDATE_DIALOG_SHOWN, true);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Any id that no branch below matches returns null.
        AlertDialog dialog = null;

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each dialog gets its own freshly inflated view, so removing children in one branch
        // doesn't affect another dialog.
        final View v = inflater.inflate(R.layout.update_available_dialog, null, false);

        try
        {
            final TextView name = (TextView) v.findViewById(R.id.version_name);
            name.setText(versionName);

            final TextView info = (TextView) v.findViewById(R.id.version_info);

            // Drops the first character, puts a blank line before every '*', then prefixes a
            // single '*'. For example, "*Fixes*Speed" becomes "Fixes*Speed", then
            // "Fixes\n\n*Speed", then "*Fixes\n\n*Speed". An empty or null string throws here.
            String text = changes.substring(1);
            text = text.replace("*", "\n\n*");
            text = "*" + text;

            info.setText(text);
        } catch (Exception e) {
            logger.severe("Update dialog had trouble loading: "
                    + e.toString());
        }

        // The optional dialogs use AlertDialog's own buttons, so the layout's inner button and its
        // "unable to update" text are removed.
        if (id == DOWNLOAD_UPDATE_DIALOG)
        {
            // Don't show the unable to update text
            final LinearLayout layout = (LinearLayout) v
                    .findViewById(R.id.layout);

            final Button b = (Button) v.findViewById(R.id.button);
            final TextView et = (TextView) v
                    .findViewById(R.id.unable_to_update);
            layout.removeView(b);
            layout.removeView(et);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.update_available_dialog_title)
                    .setIcon(R.drawable.dialog_logo)
                    .setView(v)
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    finish();
                                }
                            })
                    .setPositiveButton(
                            R.string.update_available_download_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Start downloading the update
                                    final Intent i = new Intent(
                                            UpdateAvailable.this,
                                            UpdateService.class);
                                    // The action plus the same change list and version name hand
                                    // the download over to UpdateService. userInitiatedAction
                                    // marks the request as coming from this button.
                                    i.setAction("com.quadetia.android.action.DOWNLOAD_UPDATE");
                                    i.putExtra("changes", changes);
                                    i.putExtra("versionName", versionName);
                                    i.putExtra("userInitiatedAction", true);
                                    startService(i);

                                    // Dismisses the dialog before finishing the activity that owns
                                    // it.
                                    dialog.dismiss();
                                    UpdateAvailable.this.finish();
                                }
                            })
                    .setNegativeButton(R.string.update_available_ignore_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    UpdateAvailable.this.finish();
                                }
                            }).create();
        } else if (id == NO_SD_DIALOG)
        {
            // Don't show the install button
            final LinearLayout layout = (LinearLayout) v
                    .findViewById(R.id.layout);

            final Button b = (Button) v.findViewById(R.id.button);

            // Keeps the warning text view and reuses it to ask for an SD card; Close is the only
            // action.
            layout.removeView(b);

            final TextView et = (TextView) v
                    .findViewById(R.id.unable_to_update);
            et.setText(R.string.updating_add_sd);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.update_available_dialog_title)
                    .setIcon(R.drawable.dialog_logo)
                    .setView(v)
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    finish();
                                }
                            })
                    .setPositiveButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    UpdateAvailable.this.finish();
                                }
                            }).create();
        } else if (id == NOT_ENOUGH_SPACE_DIALOG)
        {
            // Don't show the install button
            final LinearLayout layout = (LinearLayout) v
                    .findViewById(R.id.layout);

            final Button b = (Button) v.findViewById(R.id.button);

            layout.removeView(b);

            final TextView et = (TextView) v
                    .findViewById(R.id.unable_to_update);

            // Same layout reuse as the no-SD dialog, with the warning now asking the user to free
            // space.
            et.setText(R.string.updating_free_sd_space);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.update_available_dialog_title)
                    .setIcon(R.drawable.dialog_logo)
                    .setView(v)
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    finish();
                                }
                            })
                    .setPositiveButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    UpdateAvailable.this.finish();
                                }
                            }).create();
        } else if (id == INSTALL_UPDATE_DIALOG)
        {
            // Don't show the unable to update text
            final LinearLayout layout = (LinearLayout) v
                    .findViewById(R.id.layout);

            final Button b = (Button) v.findViewById(R.id.button);
            final TextView et = (TextView) v
                    .findViewById(R.id.unable_to_update);
            layout.removeView(b);
            layout.removeView(et);

            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.update_available_dialog_title)
                    .setIcon(R.drawable.dialog_logo)
                    .setView(v)
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    finish();
                                }
                            })
                    .setPositiveButton(
                            R.string.update_available_install_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Send the intent to prompt the user to
                                    // install the app
                                    final File apk = new File(UpdateService.APK_WRITE_DIR
                                            + "update.apk");
                                    final Intent i = new Intent(
                                            Intent.ACTION_VIEW);
                                    i.setDataAndType(
                                            Uri.parse("file://"
                                                    + apk.getAbsolutePath()),
                                            "application/vnd.android.package-archive");
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);

                                    dialog.dismiss();
                                    UpdateAvailable.this.finish();
                                }
                            })
                    .setNegativeButton(R.string.update_available_ignore_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    UpdateAvailable.this.finish();
                                }
                            }).create();
        } else if (id == FORCE_INSTALL_UPDATE_DIALOG)
        {
            // A forced dialog has no AlertDialog buttons and cannot be cancelled, so back cannot
            // close it. The only action left is the layout's own button, which is kept and
            // relabelled.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.update_available_dialog_title)
                    .setIcon(R.drawable.dialog_logo).setView(v)
                    .setCancelable(false).create();

            // Final copy so that the anonymous click listener below can dismiss this dialog.
            final AlertDialog forceDialog = dialog;
            final Button b = (Button) v.findViewById(R.id.button);
            b.setText(R.string.update_available_install_button);

            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    final File apk = new File(UpdateService.APK_WRITE_DIR + "update.apk");

                    // Checks the file again at click time because it may be missing by then; if it
                    // is, the user is switched to the forced download dialog.
                    if (apk.exists() == false)
                    {
                        logger.warning("Attempted to force install with no apk.");
                        forceDialog.dismiss();
                        showDialog(FORCE_DOWNLOAD_UPDATE_DIALOG);
                    } else
                    {
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(
                                Uri.parse("file://" + apk.getAbsolutePath()),
                                "application/vnd.android.package-archive");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Neither dismisses nor finishes, so the forced prompt is still there if
                        // the user comes back from the installer without installing.
                        startActivity(i);
                    }

                }
            });
        } else if (id == FORCE_DOWNLOAD_UPDATE_DIALOG)
        {
            final Button b = (Button) v.findViewById(R.id.button);
            b.setText(R.string.update_available_download_button);
            // Starts the download with the same action and extras as the optional download dialog,
            // then finishes the activity.
            b.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    // Start downloading the update
                    final Intent i = new Intent(UpdateAvailable.this,
                            UpdateService.class);
                    i.setAction("com.quadetia.android.action.DOWNLOAD_UPDATE");
                    i.putExtra("changes", changes);
                    i.putExtra("versionName", versionName);
                    i.putExtra("userInitiatedAction", true);
                    startService(i);

                    finish();
                }
            });

            // Built after the listener is attached; the listener lives on the inflated view, so
            // the order of these steps doesn't matter.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.update_available_dialog_title)
                    .setIcon(R.drawable.dialog_logo).setView(v)
                    .setCancelable(false).create();
        }

        // The Activity keeps the returned dialog for its id and reuses it for later showDialog
        // calls with that id.
        return dialog;
    }
}
