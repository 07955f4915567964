/*
 * Checks two parts of the logging code against files and bytes the test makes itself. The first
 * test checks LogFileManager's cleanup of dated files in the app's external logs folder. The
 * second checks TranslateOutputStream's byte translation when an array is written in two pieces.
 */
package com.quadetia.android.lib.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.quadetia.android.lib.util.TranslateOutputStream;
import com.quadetia.android.v1.AppTestCase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class LogFileManagerTest extends AppTestCase {

    @Test
    public void theCleanupKeepsTodaysLogAndTheThreeDaysBefore() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final File logs = new File(Environment.getExternalStorageDirectory(), "Android/data/com.quadetia.android.v1/files/logs");
        logs.mkdirs();
        final Calendar day = Calendar.getInstance();
        // There are six empty log files. names[0] is today and each later name is a day earlier,
        // so the two oldest fall outside the four days kept.
        final String[] names = new String[6];
        for (int i = 0; i < names.length; i++) {
            names[i] = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + ".log";
            new File(logs, names[i]).createNewFile();
            day.add(Calendar.DATE, -1);
        }

        final LogFileManager manager = LogFileManager.getInstance(RuntimeEnvironment.getApplication());
        manager.enable();
        manager.cleanLogs();

        final String[] kept = logs.list();
        // The yyyy-MM-dd names sort by date, oldest first, so the expected order runs from
        // names[3] down to names[0].
        Arrays.sort(kept);
        assertEquals(Arrays.asList(names[3], names[2], names[1], names[0]), Arrays.asList(kept));
    }

    @Test
    public void anArrayWrittenInTwoPiecesIsTranslatedWhole() throws Exception {
        final ByteArrayOutputStream file = new ByteArrayOutputStream();
        final TranslateOutputStream out = new TranslateOutputStream(file, (byte) 0x25);
        final byte[] data = {1, 2, 3, 4};
        out.write(data, 0, 2);
        out.write(data, 2, 2);
        // Each expected byte is the input XORed with 0x25; for example, 1 becomes 0x24. The second
        // write, starting at offset 2, must translate the same way.
        assertArrayEquals(new byte[] {0x24, 0x27, 0x26, 0x21}, file.toByteArray());
    }
}
