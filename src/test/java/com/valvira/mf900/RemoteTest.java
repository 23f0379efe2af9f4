/*
 * Presses the remote's controls with one bed connected and compares what the bed received with the
 * frames in Commands. connectBed builds MainActivity, connects the bed through the bound
 * UartService and runs the main looper before findPages picks the two page views. hold presses a
 * button for a set time, then checks that nothing more arrives. Touches and time are driven by
 * hand through dispatchTouchEvent and Host.idle, so every duration here is looper time.
 */
package com.valvira.mf900;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valvira.mf900.constants.Commands;
import com.valvira.mf900.services.UartService;
import com.valvira.mf900.stubs.BedStandIn;
import com.valvira.mf900.views.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The remote's pages with a bed connected: what each control makes the bed receive. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

    /**
     * Kept so a test can recreate the activity and look its pages up again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private BedStandIn bed;
    private View lift;
    private View massage;

    /**
     * Runs before each test, so each one starts from a fresh install with the bed connected.
     * Host.idle(0) lets the connection's posted work run before the pages are read.
     */
    @Before
    public void connectBed() {
        Host.install();
        Host.allowLocation();
        UartService uart = Host.bindUart();
        bed = new BedStandIn("iFlex 900", "00:11:22:33:44:55", true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        uart.initialize();
        uart.connect(bed.device.getAddress());
        Host.idle(0);
        findPages();
    }

    private void findPages() {
        main = controller.get();
        // Relies on the fragment manager listing the lift page first, the order in which
        // RemotePagerAdapter creates its pages.
        lift = main.getSupportFragmentManager().getFragments().get(0).getView();
        massage = main.getSupportFragmentManager().getFragments().get(1).getView();
    }

    private static void touch(View button, int action) {
        // The point 5,5 falls inside the button, so the button's own touch handling gets the
        // event.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
    }

    private byte[][] hold(View button, long millis) {
        return hold(button, millis, MotionEvent.ACTION_UP);
    }

    /**
     * Holds the button for the given time and ends the touch with the given action (a lift, or a
     * cancel when a swipe takes the gesture over); returns what the bed got while it was held.
     */
    private byte[][] hold(View button, long millis, int endAction) {
        // Earlier frames are cleared so that only this hold's frames count.
        bed.frames.clear();
        touch(button, MotionEvent.ACTION_DOWN);
        Host.idle(millis);
        touch(button, endAction);
        // The snapshot is taken right at the end action. The 2000 ms idle after it must add
        // nothing, which proves the repeat or timer stopped with the touch: after a 1500 ms hold,
        // frames.size() must still equal held.length 2000 ms later.
        byte[][] held = bed.frames.toArray(new byte[0][]);
        Host.idle(2000);
        assertEquals("frames after release", held.length, bed.frames.size());
        return held;
    }

    private void assertRepeats(byte[] command, byte[][] frames) {
        // A repeat needs at least three frames, each equal to the command; a single frame would
        // only mean a tap.
        assertTrue("repeated " + frames.length + " times", frames.length >= 3);
        for (byte[] frame : frames) {
            assertArrayEquals(command, frame);
        }
    }

    @Test
    public void liftTapsSendTheirCommands() {
        // The ids follow the order of the expected frames, so preset_button2 must send anti-snore
        // and preset_button1 lounge.
        int[] buttons = {R.id.flat_button, R.id.preset_button2, R.id.preset_button1, R.id.preset_button3,
                R.id.preset_button4, R.id.light_button};
        for (int id : buttons) {
            lift.findViewById(id).performClick();
        }
        // The long press comes after all the taps, so UBL_SWITCH_OFF is the last frame.
        lift.findViewById(R.id.light_button).performLongClick();
        assertArrayEquals(new byte[][]{Commands.LIFT_PRESET_FLAT, Commands.LIFT_PRESET_ANTI_SNORE,
                Commands.LIFT_PRESET_LOUNGE, Commands.LIFT_PRESET_ZERO_G, Commands.LIFT_PRESET_INCLINE,
                Commands.UBL_SWITCH, Commands.UBL_SWITCH_OFF}, bed.frames.toArray());
    }

    @Test
    public void liftHoldsRepeatUntilRelease() {
        int[] buttons = {R.id.hu_button, R.id.hd_button, R.id.fu_button, R.id.fd_button, R.id.lu_button, R.id.ld_button};
        byte[][] commands = {Commands.LIFT_HEAD_UP, Commands.LIFT_HEAD_DOWN, Commands.LIFT_FOOT_UP,
                Commands.LIFT_FOOT_DOWN, Commands.LIFT_LUMBAR_UP, Commands.LIFT_LUMBAR_DOWN};
        for (int i = 0; i < buttons.length; i++) {
            // buttons[i] pairs with commands[i], and each is held for 1500 ms.
            assertRepeats(commands[i], hold(lift.findViewById(buttons[i]), 1500));
        }
    }

    @Test
    public void presetsHeldFor3500msSaveThePositionAndAnEarlyReleaseSendsNothing() {
        // 2500 ms is under the 3500 ms save threshold, and releasing that early sends not even the
        // tap's preset frame.
        assertEquals(0, hold(lift.findViewById(R.id.preset_button1), 2500).length);

        int[] buttons = {R.id.preset_button1, R.id.preset_button3, R.id.preset_button4};
        String[] names = {"Lounge", "Zero Gravity", "Incline"};
        byte[][] commands = {Commands.LIFT_MEMORY_LOUNGE, Commands.LIFT_MEMORY_ZERO_G, Commands.LIFT_MEMORY_INCLINE};
        for (int i = 0; i < buttons.length; i++) {
            // A 4500 ms hold passes the threshold and must yield exactly one memory frame, not a
            // repeat, plus a dialog naming the preset.
            assertArrayEquals(new byte[][]{commands[i]}, hold(lift.findViewById(buttons[i]), 4500));
            TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
            assertEquals("Customizing " + names[i] + " to new position.", message.getText().toString());
        }
    }

    @Test
    public void aHoldTakenOverByASwipeStopsAsAReleaseDoes() {
        // Ending with ACTION_CANCEL must stop repeats and the preset timer just as a lift does.
        assertRepeats(Commands.LIFT_HEAD_UP, hold(lift.findViewById(R.id.hu_button), 1500, MotionEvent.ACTION_CANCEL));
        assertEquals(0, hold(lift.findViewById(R.id.preset_button1), 2500, MotionEvent.ACTION_CANCEL).length);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        // Idle lets the page switch finish before the massage button is touched.
        Host.idle(0);
        assertRepeats(Commands.MASSAGE_CONS_MOTOR_UP, hold(massage.findViewById(R.id.mu_button), 1500, MotionEvent.ACTION_CANCEL));
        bed.frames.clear();
        // Taps on both pages must still work after the cancelled holds, so no held state may be
        // left behind.
        lift.findViewById(R.id.flat_button).performClick();
        massage.findViewById(R.id.stop_button).performClick();
        assertArrayEquals(new byte[][]{Commands.LIFT_PRESET_FLAT, Commands.MASSAGE_MOTOR_STOP}, bed.frames.toArray());
    }

    @Test
    public void massagePageTapsAndHolds() {
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        Host.idle(0);
        // A tap on mu or md sends the single MOTOR_UP or MOTOR_DOWN frame, while the holds further
        // down repeat the CONS forms.
        int[] buttons = {R.id.wave1_button, R.id.wave2_button, R.id.wave3_button, R.id.stop_button,
                R.id.mu_button, R.id.md_button, R.id.light_button};
        for (int id : buttons) {
            massage.findViewById(id).performClick();
        }
        massage.findViewById(R.id.light_button).performLongClick();
        assertArrayEquals(new byte[][]{Commands.MASSAGE_MOTOR_WAVE1, Commands.MASSAGE_MOTOR_WAVE2,
                Commands.MASSAGE_MOTOR_WAVE3, Commands.MASSAGE_MOTOR_STOP, Commands.MASSAGE_MOTOR_UP,
                Commands.MASSAGE_MOTOR_DOWN, Commands.UBL_SWITCH, Commands.UBL_SWITCH_OFF}, bed.frames.toArray());

        assertRepeats(Commands.MASSAGE_CONS_MOTOR_UP, hold(massage.findViewById(R.id.mu_button), 1500));
        assertRepeats(Commands.MASSAGE_CONS_MOTOR_DOWN, hold(massage.findViewById(R.id.md_button), 1500));
    }

    /** Taps the mic and answers as the speech recogniser with the given phrase. */
    private void say(View page, String phrase) {
        page.findViewById(R.id.mic_button).performClick();
        // The mic must start recognition for a result. The test then answers that request as a
        // recogniser would, with the phrase first in the results and a second alternative after
        // it.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(phrase, "something else")));
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void voiceCommandsReachTheBed() {
        // The mic on either page reaches the bed: "head up" gives the _MAX frame, "massage on"
        // MOTOR_ON, and "flat" the flat preset.
        say(lift, "head up");
        say(massage, "massage on");
        say(lift, "flat");
        assertArrayEquals(new byte[][]{Commands.LIFT_HEAD_UP_MAX, Commands.MASSAGE_MOTOR_ON, Commands.LIFT_PRESET_FLAT},
                bed.frames.toArray());

        // An empty phrase and an unknown phrase each give their own toast and send no frame, so
        // the count stays at three.
        say(lift, "");
        assertEquals("Unable to process speech.", ShadowToast.getTextOfLatestToast());
        say(massage, "open the window");
        assertEquals("No Command Found.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, bed.frames.size());
    }

    @Test
    public void withNoRecogniserTheMicOpensTheStorePage() {
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // recogniser request fails; only the store page intent is given a handler here.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new android.content.pm.ActivityInfo();
        storeApp.activityInfo.packageName = "store";
        storeApp.activityInfo.name = "store.Details";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(store, storeApp);

        lift.findViewById(R.id.mic_button).performClick();
        // The mic must fall back to opening the store page with the same URI.
        assertEquals(store.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void pagesKeptAcrossARecreatedActivityStillReachTheBed() {
        // recreate destroys and rebuilds the activity, and the FragmentManager hands back the kept
        // pages. Taps on them still have to reach the bed, which depends on RemotePagerAdapter
        // setting the listener again in instantiateItem.
        controller.recreate();
        Host.idle(0);
        findPages();
        lift.findViewById(R.id.flat_button).performClick();
        massage.findViewById(R.id.stop_button).performClick();
        assertArrayEquals(new byte[][]{Commands.LIFT_PRESET_FLAT, Commands.MASSAGE_MOTOR_STOP}, bed.frames.toArray());
    }

    @Test
    public void mainScreenToastsWhenTheBedDrops() {
        // The dropped link must reach the main screen as a toast once the looper has run.
        bed.drop();
        Host.idle(0);
        assertEquals("Your Bed has disconnected.", ShadowToast.getTextOfLatestToast());
    }
}
