package com.quadetia.android.lib.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream filter which is able to translate data using xor and pass it downstream.
 * <p>
 * This is also useful for encrypting caching album art and or streaming data so that simple
 * decompression methods can't be used to read raw data.
 */
public class TranslateOutputStream extends FilterOutputStream {

    private final byte xorValue;

    /**
     * Create a TranslateOutputStream with the given output.
     *
     * @param out OutputStream to which translated content is written.
     * @param xorValue byte value for which all bytes in the stream are to be xor'ed.
     */
    public TranslateOutputStream(final OutputStream out, byte xorValue) {
        super(out);
        this.xorValue = xorValue;
    }

    /**
     * Write the byte after xor'ing it.
     */
    @Override
    public void write(int oneByte) throws IOException {
        // FilterOutputStream writes only the low 8 bits, so the sign-extended byte is harmless
        // here.
        super.write(oneByte ^ xorValue);
    }

    /**
     * Write the bytes, first translating them via xor. A copy of the given buffer is translated,
     * so the caller's array is left as it was.
     */
    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        // The whole array is copied, so out still checks offset..count against its length.
        final byte[] translated = buffer.clone();
        translateBuffer(translated, xorValue);
        // Writes straight to out, bypassing FilterOutputStream's per-byte write loop.
        out.write(translated, offset, count);
    }

    /**
     * Translate a buffer of bytes via xor.  This is used for general translation operations that
     * don't requires an actual stream as input.
     *
     * @param b - output buffer to where the translated bytes should be written.
     * @param xorValue byte value for which all bytes in the stream are to be xor'ed.
     */
    public static void translateBuffer(final byte[] b, final byte xorValue) {
        // Translates the whole array in place, with no offset or length.
        for (int i = 0, len = b.length; i < len; i++) {
            b[i] ^= xorValue;
        }
    }
}
