/*
 * Loads typefaces from the app's assets by name and keeps them in a static map, so each font is
 * created once per process. The asset path comes from a formatted string resource. A second entry
 * point reads a custom font name from XML attributes and resolves it through the same cache.
 * Failures are logged and yield null.
 */
package com.quadetia.android.lib.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.quadetia.android.lib.R;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FontManager {
	private static final Logger logger = Logger.getLogger(FontManager.class.getName());

	private static final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

	public static Typeface getFont(Context context, String typeface) {
		Typeface font = null;

		// Only successful loads reach the put below, so a name that failed is not cached and is
		// tried again on every call.
		if (!fonts.containsKey(typeface)) {
			try {
				AssetManager assets = context.getAssets();
				font = Typeface.createFromAsset(assets,
						context.getString(R.string.prefs_font_location, typeface));
				fonts.put(typeface, font);
			} catch (Exception e) {
				logger.log(Level.WARNING, FontManager.class.getSimpleName() + ": Encountered an exception of type [" + e.getClass().getSimpleName() + "] while attempting to load font [" + typeface + "]; returning null.", e);
			}
		} else {
			font = fonts.get(typeface);
		}
		
		return font;
	}
	
	public static Typeface getFontFromXMLAttr(Context context, AttributeSet attrs) {
	    Typeface font = null;
	    try {
    	    // Only one attribute is requested, so index 0 of the typed array holds the font name.
    	    final TypedArray a = context.obtainStyledAttributes(attrs, new int[] {R.attr.customFont});
    
    	    if (a != null) {
    	        final String fontName = a.getString(0);
    	        // The name is read before recycling because the array must not be used after it is
    	        // recycled.
    	        a.recycle();   
    	        font = FontManager.getFont(context, fontName);
    	    } else {
    	        a.recycle();
    	    }
	    } catch (Exception e) {
	        logger.log(Level.WARNING, FontManager.class.getSimpleName() + ": Encountered an exception of type [" + e.getClass().getSimpleName() + "] while attempting to parse a font from XML; returning null.", e);
	    }
	    return font;
	}

}
