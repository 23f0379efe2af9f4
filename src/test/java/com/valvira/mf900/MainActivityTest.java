/*
 * Drives MainActivity start-up under Robolectric after Host has set up permissions, the adapter
 * and the bound UartService. The tests check the prompts it shows, the first-run instructions that
 * lock paging, the settings and help buttons on both pages, and what sendCommand does with and
 * without a bed. Each test calls Host.install first so it starts as a fresh install. Some start a
 * second activity in the same test to see what carries over.
 */
package com.valvira.mf900;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valvira.mf900.constants.Commands;
import com.valvira.mf900.services.UartService;
import com.valvira.mf900.stubs.BedStandIn;
import com.valvira.mf900.utility.CustomViewPager;
import com.valvira.mf900.views.MainActivity;
import com.valvira.mf900.views.QuickHelpActivity;
import com.valvira.mf900.views.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs create, start and resume, then the main looper tasks posted during start-up, so prompts
     * and dialogs exist before the test looks.
     */
    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle(0);
        return main;
    }

    /**
     * The pager's answer to a touch-down shows whether swiping is on; the tests expect false while
     * the first-run instructions are up.
     */
    private static boolean pagingOn(MainActivity main) {
        CustomViewPager pager = main.findViewById(R.id.container);
        return pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void startShowsTwoPagesWithDotsAndNoPromptWhenAllIsGiven() {
        Host.install();
        Host.allowLocation();
        Host.bindUart();
        MainActivity main = start();

        assertEquals(2, ((CustomViewPager) main.findViewById(R.id.container)).getAdapter().getCount());
        TabLayout dots = main.findViewById(R.id.tabDots);
        assertEquals(2, dots.getTabCount());
        assertTrue(dots.getTabAt(0).isSelected());
        // With everything granted, start-up asks for no permission and opens no other screen.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void startPromptsForLocationPermissionLocationServiceAndBluetooth() {
        Host.install();
        Host.bindUart();
        MainActivity main = start();
        // Without coarse location, start-up asks for it.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        Host.allowLocation();
        // A second activity starts with location allowed, but with the location mode set to 0,
        // which Android defines as off, and the adapter disabled, so both remaining prompts
        // appear.
        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.LOCATION_MODE, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main = start();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals("Location must be enabled for android 6.0 and up to scan for BT devices.", message.getText().toString());
        // The Bluetooth enable request starts at once, while the location dialog waits for its OK
        // button, which then opens location settings.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());

        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void firstRunShowsInstructionsOnceAndPagingWaitsForOk() {
        Host.install();
        Host.allowLocation();
        Host.bindUart();
        MainActivity main = start();
        View instructions = main.findViewById(R.id.instructions_container);
        assertEquals(View.VISIBLE, instructions.getVisibility());
        // Paging stays off while the instructions cover the screen.
        assertFalse(pagingOn(main));

        instructions.findViewById(R.id.ok_button).performClick();
        assertEquals(View.GONE, instructions.getVisibility());
        assertTrue(pagingOn(main));

        // A new activity in the same test no longer shows the instructions, so the OK is
        // remembered beyond one activity instance.
        MainActivity again = start();
        assertEquals(View.GONE, again.findViewById(R.id.instructions_container).getVisibility());
        assertTrue(pagingOn(again));
    }

    @Test
    public void settingsAndHelpButtonsOpenTheirScreensOnBothPages() {
        Host.install();
        Host.allowLocation();
        Host.bindUart();
        MainActivity main = start();
        // Each fragment the manager holds is one page. getNextStartedActivity removes the intent
        // it returns, so each assert sees only the click just made.
        for (android.support.v4.app.Fragment page : main.getSupportFragmentManager().getFragments()) {
            page.getView().findViewById(R.id.settings_button).performClick();
            assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            page.getView().findViewById(R.id.help_button).performClick();
            Intent help = shadowOf(main).getNextStartedActivity();
            assertEquals(QuickHelpActivity.class.getName(), help.getComponent().getClassName());
        }
        QuickHelpActivity helpScreen = Robolectric.buildActivity(QuickHelpActivity.class).setup().get();
        // The help text must mention the "head up" phrase that the voice commands use.
        assertTrue(((TextView) helpScreen.findViewById(R.id.help_text)).getText().toString().contains("head up"));
    }

    @Test
    public void commandWithNoBedToastsAndOpensSettings() {
        Host.install();
        Host.allowLocation();
        Host.bindUart();
        MainActivity main = start();
        // 111 is the value that the last test expects to become LIFT_PRESET_FLAT. Here the service
        // is bound but no bed is ready, so it gives a toast and opens Settings instead.
        main.sendCommand(111);
        assertEquals("Please Connect to your Mattress Firm 900 Bed.", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void commandsGoThroughOnceLocationIsAllowedAfterTheFirstPrompt() {
        Host.install();
        UartService uart = Host.bindUart();
        BedStandIn bed = new BedStandIn("iFlex 900", "00:11:22:33:44:55", true);
        MainActivity main = start();
        // Location is never allowed before start in this test, so start-up asked for it; the bed
        // is connected only afterwards.
        uart.initialize();
        uart.connect(bed.device.getAddress());
        Host.idle(0);
        // Drops intents queued during start-up so that they cannot be taken for later ones.
        shadowOf(main).clearNextStartedActivities();

        main.sendCommand(111);
        // With a bed ready but location denied, nothing reaches the bed, and the last permission
        // request is still coarse location.
        assertTrue(bed.frames.isEmpty());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        Host.allowLocation();
        main.sendCommand(111);
        main.sendCommand(112);
        // Once location is allowed, 111 and 112 reach the bed as the flat and anti-snore presets,
        // in call order.
        assertArrayEquals(new byte[][]{Commands.LIFT_PRESET_FLAT, Commands.LIFT_PRESET_ANTI_SNORE}, bed.frames.toArray());
    }
}
