/*
 * Text span that applies a font, loaded and cached by name through FontManager, to both measuring
 * and drawing, and turns on subpixel text.
 */
package com.quadetia.android.lib.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan { 
    private final Typeface font;

    public CustomTypefaceSpan(Context context, String typefaceName) {
        font = FontManager.getFont(context, typefaceName);
    }
 
    @Override
    public void updateMeasureState(TextPaint paint) {
        // Setting the font while measuring as well as drawing keeps layout widths in step with the
        // drawn glyphs; OR-ing the flag keeps existing paint flags.
        paint.setTypeface(font);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
 
    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(font);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
