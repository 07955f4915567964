/*
 * Checks that the media mount and eject broadcasts start and stop the app's file log, by sending
 * the platform broadcasts and then reading back the log files from external storage. The `logged`
 * helper polls until a given message appears and returns the decoded text of every log file, so
 * each assertion counts occurrences in what was really written. Order matters: storage must be set
 * mounted before the first broadcast, and the logger's background looper is drained while ejected
 * before the card is mounted again.
 */
package com.quadetia.android.v1.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.Looper;

import com.quadetia.android.lib.logging.LoggerControl;
import com.quadetia.android.v1.AppTestCase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.logging.Logger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class MediaMountIntentReceiverTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The platform's broadcast, without its file: data (Robolectric matches manifest receivers by action alone). */
    private void send(String action) {
        // Idling the main looper afterwards makes the receiver run before `send` returns, so each
        // following step sees its effect.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the log files (each byte XOR 59), once the file log has written the message. */
    public static String logged(String message) throws Exception {
        final File logs = new File(Environment.getExternalStorageDirectory(), "Android/data/com.quadetia.android.v1/files/logs");
        // Polls at most 500 times at 20 ms, about ten seconds, and then returns whatever is there
        // even if the message never arrived, so a missing write shows up as a failed assertion on
        // the returned text.
        for (int i = 0; i < 500 && !(logs.isDirectory() && read(logs).contains(message)); i++) {
            Thread.sleep(20);
        }
        return read(logs);
    }

    private static String read(File logs) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Concatenates every file in the directory, so a message is counted wherever the log
        // rolled it.
        for (File file : logs.listFiles()) {
            final InputStream in = new FileInputStream(file);
            for (int b; (b = in.read()) != -1; ) {
                out.write(b ^ 59);
            }
            in.close();
        }
        return out.toString("UTF-8");
    }

    @Test
    public void ejectStopsTheFileLogAndEachMountStartsItOnce() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        send(Intent.ACTION_MEDIA_MOUNTED);
        send(Intent.ACTION_MEDIA_MOUNTED);
        Logger.getLogger("mount").warning("written once");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
        // of occurrences even when the message ends the text; "x written once" gives two pieces,
        // count 1. A second mount that started another file log would write the record twice and
        // give 2.
        assertEquals(1, logged("written once").split("written once", -1).length - 1);

        send(Intent.ACTION_MEDIA_EJECT);
        Logger.getLogger("mount").warning("while ejected");
        // the file log's thread handles the record before the card comes back
        final Object handler = ReflectionHelpers.getField(LoggerControl.getInstance(app), "asyncHandler");
        shadowOf(((HandlerThread) ReflectionHelpers.getField(handler, "thread")).getLooper()).idle();
        send(Intent.ACTION_MEDIA_MOUNTED);
        Logger.getLogger("mount").warning("mounted again");
        final String logged = logged("mounted again");
        assertFalse(logged.contains("while ejected"));
        assertEquals(1, logged.split("mounted again", -1).length - 1);
    }
}
