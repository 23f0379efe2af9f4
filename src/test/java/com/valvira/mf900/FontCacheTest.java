/*
 * Checks that an asset path with no font behind it gives null from FontCache.get, and that
 * setCustomFont then leaves the view's typeface unchanged.
 */
package com.valvira.mf900;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.valvira.mf900.utility.FontCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontCacheTest {

    @Test
    public void missingFontGivesNullAndLeavesTheViewAsItWas() {
        Context context = RuntimeEnvironment.getApplication();
        TextView view = new TextView(context);
        // A known typeface is set first so that assertSame can prove setCustomFont did not replace
        // it.
        view.setTypeface(Typeface.MONOSPACE);

        assertNull(FontCache.get("fonts/missing.ttf", context));
        FontCache.setCustomFont(view, "fonts/missing.ttf", context);
        assertSame(Typeface.MONOSPACE, view.getTypeface());
    }
}
