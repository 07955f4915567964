package com.quadetia.android.lib.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quadetia.android.lib.util.FontManager;

/**
 * A TextView drawn in the font its layout names with the customFont attribute; without one it
 * keeps the default font.
 */
public class GSTextView extends TextView {

    public GSTextView(Context context) {
        super(context);
    }

    public GSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFont(context, attrs);
    }

    public GSTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFont(context, attrs);
    }

    private void setFont(Context context, AttributeSet attrs) {
        final Typeface font = FontManager.getFontFromXMLAttr(context, attrs);
        if (font != null) {
            setTypeface(font);
        }
    }
}
