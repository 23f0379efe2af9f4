package com.valvira.mf900;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvira.mf900.stubs.BedStandIn;
import com.valvira.mf900.views.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host: `mvn -B -ntp test -Dtest=StartApp`. Robolectric plays Android and
 * the bed stand-in is in range; it prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws IOException {
        Host.install();
        Host.allowLocation();
        Host.bindUart();
        // It is made before the activity so that a connection to this address gets an answer. It
        // sends no advertisement here.
        new BedStandIn("iFlex 900", "00:11:22:33:44:55", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(0);

        View screen = main.getWindow().getDecorView();
        print(screen);
        // The decor view was laid out by setup() at w411dp-h891dp and xxhdpi (three times), so
        // this is about 1233 by 2673 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // Only what is on the screen: not hidden, and not the page beside it in the pager.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Only views with an id are printed, because the id's entry name is the label and
        // getResourceEntryName throws for NO_ID.
        if (view.getId() != View.NO_ID && (view instanceof TextView || view instanceof ImageView)) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
