/*
 * Loads typefaces from app assets once and keeps them in a process-wide static table keyed by
 * asset path. setCustomFont applies a cached face to a TextView, and leaves the view unchanged
 * when the name is null or the asset fails to load.
 */
package com.valvira.mf900.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Hashtable;

public class FontCache {

    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    // Fonts are cached by their asset name.
    public static Typeface get(String fontname, Context context) {
        Typeface tf = fontCache.get(fontname);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getAssets(), fontname);
            } catch (Exception e) {
                return null;
            }
            fontCache.put(fontname, tf);
        }
        return tf;
    }

    public static void setCustomFont(TextView textView, String font, Context context) {

        if (font == null) {
            return;
        }

        Typeface typeface = FontCache.get(font, context);
        if (typeface != null) {
            textView.setTypeface(typeface);
        }
    }
}
