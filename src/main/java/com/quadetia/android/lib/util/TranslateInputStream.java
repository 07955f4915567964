package com.quadetia.android.lib.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream filter which is able to read content and pass it on to its
 * parent InputStream after being translated to make its format unreadable.
 * <p>
 * This translation is carried out via XOR (^=) of all bytes in the produced streams.
 */
public class TranslateInputStream extends FilterInputStream {

    /**
     * XOR is its own inverse, so the same value undoes what TranslateOutputStream wrote.
     */
    private final byte xorValue;

    /**
     * Create a TranslateInputStream with the given input.
     *
     * @param in InputStream raw content input.
     * @param xorValue byte value for which all bytes in the stream are to be xor'ed.
     */
    public TranslateInputStream(final InputStream in, final byte xorValue) {
        super(in);
        this.xorValue = xorValue;
    }

    @Override
    public int read() throws IOException {
        // The byte sign-extends in the XOR, hence the mask. Reading 0x10 with xorValue (byte)0x80
        // gives 0xFFFFFF90, which is masked to 0x90.
        final int value = super.read();
        // Keep the end of stream marker and return an unsigned byte value.
        return (value == -1) ? -1 : (value ^ xorValue) & 0xFF;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        // At end of stream bytesRead is -1, so the loop runs zero times.
        final int bytesRead = super.read(b, off, len);
        // Only the bytes just read are translated.
        for (int i = off; i < off + bytesRead; i++) {
            b[i] ^= xorValue;
        }
        return bytesRead;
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
