/*
 * Turns taps, holds and voice input on a page of image buttons into integer command codes passed
 * to the FragmentListener supplied through setListener. The up and down buttons have both a touch
 * listener and a long-click listener: the touch listener tracks whether a finger is down, and a
 * long click starts a Handler loop that resends a hold code every 200 ms until release. The mic
 * button launches the system speech recognizer. The spoken result is turned into a code by
 * ServiceUtility and sent through the same listener.
 */
package com.valvira.mf900.views.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.valvira.mf900.R;
import com.valvira.mf900.utility.FragmentListener;
import com.valvira.mf900.utility.ServiceUtility;

import java.util.List;

public class MassageFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    private ImageButton settings, massageUp, massageDown, wave1,
            wave2, wave3, stop, light, mic, quickhelp;

    private FragmentListener callback;
    /**
     * True from ACTION_DOWN to ACTION_UP or ACTION_CANCEL on the up or down button. While it is
     * set, taps on every other button are ignored.
     */
    private boolean isPressingButton = false;
    /**
     * Code resent by longRunnable, set in onLongClick before the loop starts; ACTION_UP and
     * ACTION_CANCEL reset it to 0.
     */
    private int longTapCode = -1;

    public MassageFragment() {}

    /**
     * Must be called before any button is tapped, since every handler calls callback without a
     * null check.
     */
    public void setListener(FragmentListener cb) {
        callback = cb;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_massage, container, false);
        settings = view.findViewById(R.id.settings_button);
        massageUp = view.findViewById(R.id.mu_button);
        massageDown = view.findViewById(R.id.md_button);
        wave1 = view.findViewById(R.id.wave1_button);
        wave2 = view.findViewById(R.id.wave2_button);
        wave3 = view.findViewById(R.id.wave3_button);
        stop = view.findViewById(R.id.stop_button);
        light = view.findViewById(R.id.light_button);
        mic = view.findViewById(R.id.mic_button);
        quickhelp = view.findViewById(R.id.help_button);
        setButtonPerformance(view);
        return view;
    }

    /**
     * A button may still have been held when the user switched away, so the flag is cleared when
     * the page becomes visible again, which keeps taps from being blocked.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            isPressingButton = false;
        }
    }

    /**
     * Drops any queued longRunnable so it cannot run after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops a running hold loop when the page is paused, even if no ACTION_UP arrives.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onPause();
    }

    /**
     * Touch, click and long-click listeners all go on the up and down buttons. The touch listener
     * returns false, so the view still detects clicks and long presses after it runs.
     */
    private void setButtonPerformance(View v) {

        mic.setOnClickListener(this);
        stop.setOnClickListener(this);
        wave1.setOnClickListener(this);
        wave2.setOnClickListener(this);
        wave3.setOnClickListener(this);
        light.setOnClickListener(this);
        settings.setOnClickListener(this);
        massageUp.setOnClickListener(this);
        massageDown.setOnClickListener(this);
        quickhelp.setOnClickListener(this);

        massageUp.setOnLongClickListener(this);
        massageDown.setOnLongClickListener(this);
        light.setOnLongClickListener(this);

        massageUp.setOnTouchListener(handleMassage);
        massageDown.setOnTouchListener(handleMassage);

    }

    @Override
    public void onClick(View view) {
        // For up and down, the touch listener clears the flag on ACTION_UP before the view fires
        // its click, so a short tap still sends 121 or 122. After a long press, onLongClick
        // returned true, so no click fires on release.
        if (isPressingButton)
            return;
        if (view.getId() == R.id.settings_button) {
            callback.sendCommand(999);
        }else if (view.getId() == R.id.mic_button) {
            micButtonTapped();
        }else if (view.getId() == R.id.wave1_button) {
            callback.sendCommand(126);
        }else if (view.getId() == R.id.wave2_button) {
            callback.sendCommand(127);
        }else if (view.getId() == R.id.wave3_button) {
            callback.sendCommand(128);
        }else if (view.getId() == R.id.stop_button) {
            callback.sendCommand(125);
        }else if (view.getId() == R.id.light_button) {
            callback.sendCommand(130);
        }else if (view.getId() == R.id.mu_button) {
            callback.sendCommand(121);

        }else if(view.getId() == R.id.md_button) {
            callback.sendCommand(122);
        }else if(view.getId() == R.id.help_button) {
            callback.sendCommand(1000);
        }

    }

    /**
     * Only the up, down and light buttons have this listener, so the else branch handles only the
     * light button.
     */
    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.mu_button) {
            longTapCode = 123;
            // The runnable runs right away, sends the first repeat and schedules the next one.
            handler.post(longRunnable);
        } else if (view.getId() == R.id.md_button) {
            longTapCode = 124;
            handler.post(longRunnable);
        } else {
            callback.sendCommand(131);
        }
        // Returning true consumes the long press, so lifting the finger does not also send the
        // short-tap code.
        return true;
    }

    private final int SPEECH_REQUEST_CODE = 2000;

    public void micButtonTapped() {

        // Without a bed connection the recognizer is not opened at all.
        if (!callback.isConnectedToBed())
            return;

        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Verge Voice Command");

            startActivityForResult(intent, SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException anf) {
            final String appPackageName = "com.google.android.googlequicksearchbox";

            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == SPEECH_REQUEST_CODE) {
            // Only the first candidate is used; a null or empty list is ignored without feedback.
            List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && results.size() > 0) {
                String spokenText = results.get(0);
                if (spokenText.equals(""))
                    ServiceUtility.showToast(getContext(), "Unable to process speech.");
                else
                    handleCommand(spokenText);
            }
        }
    }

    private void handleCommand(String text) {
        // The returned code goes to sendCommand as is, with no check on its value.
        int codeFromCommand = ServiceUtility.processVoiceCommand(text); // return code for appropriate action
        callback.sendCommand(codeFromCommand);
    }

    /**
     * Created on the thread that constructs the fragment, so posted runnables run on that thread's
     * looper.
     */
    private final Handler handler = new Handler();

    // Repeats the long-tap command every 200 ms while the button is held
    private final Runnable longRunnable = new Runnable() {

        @Override
        public void run() {
            // While the fragment is hidden, run returns without reposting, so the loop ends.
            if (isVisible()) {
                if (isPressingButton) {
                    // Reposting before sending means the next repeat is queued even while the
                    // command is being sent. Holding for 1 s gives the first send plus about five
                    // more at 200 ms intervals.
                    handler.postDelayed(this, 200);
                    callback.sendCommand(longTapCode);
                } else {
                    // Removes any copy still queued. The loop also ends because nothing is
                    // reposted.
                    handler.removeCallbacks(longRunnable);
                }
            }
        }
    };

    private View.OnTouchListener handleMassage = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch(motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // Set on every touch-down, even when it never becomes a long press, so other
                    // buttons stay blocked while this one is held.
                    isPressingButton = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // released the touch, or a swipe took the gesture over
                    isPressingButton = false;
                    longTapCode = 0;
                    handler.removeCallbacks(longRunnable);
                    break;
            }
            return false;
        }
    };

}
