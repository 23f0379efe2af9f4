/*
 * Bed control screen: each button press becomes an integer command code handed to the
 * FragmentListener, which does the sending. Taps map straight to codes in onClick. Long presses on
 * the six lift buttons repeat their code every 200 ms while a touch listener reports the finger is
 * still down, and long presses on three preset buttons arm a 3.5-second timer that saves the
 * preset if the press lasts that long. The mic button starts a speech recognizer whose top result
 * ServiceUtility turns into a code. setListener must be called before the view is created, because
 * checkFirstRun can use the callback.
 */
package com.valvira.mf900.views.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.valvira.mf900.R;
import com.valvira.mf900.utility.FragmentListener;
import com.valvira.mf900.utility.ServiceUtility;

import java.util.List;

public class LiftFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener{

    private FragmentListener callback;
    private ImageButton flat, light, quickhelp, mic, headUp, headDown, footUp, footDown, lumbarUp, lumbarDown,
            settings;
    private Button lounge, antisnore, zerogravity, incline;
    /**
     * Shared by both touch listeners, the repeat loop and onClick: true from finger down until up
     * or cancel on a lift or preset button.
     */
    public boolean isPressingButton = false;
    private RelativeLayout instructions;
    private Button instructionsOkButton;
    /**
     * View id of a preset whose long-press timer is armed, or -1 when none is pending.
     */
    private int presetButtonId = -1;
    /**
     * Code the repeat loop sends, set by onLongClick before posting it.
     */
    private int longLiftCode = 0;

    private final int SPEECH_REQUEST_CODE = 2000;
    private String PREFS_NAME = "MFirm_900_Data";

    private final Handler handler = new Handler();

    private final Runnable longPresetRunnable = new Runnable() {
        @Override
        public void run() {
            // The id is copied and cleared before handling, so the release that follows sees -1
            // and is not consumed by handleCustom.
            int id = presetButtonId;
            presetButtonId = -1;
            handlePresetButton( id );
        }
    };

    private final Runnable longLiftRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends at once, then every 200 ms while the button is held; holding for one second
            // after the long press fires sends the code about five or six times. Once the flag is
            // cleared, the loop stops on its next run.
            if( isPressingButton ){
                handler.postDelayed( this, 200 );
                callback.sendCommand( longLiftCode );
            } else {
                handler.removeCallbacks( longLiftRunnable );
            }
        }
    };

    private View.OnTouchListener handleCustom = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch( motionEvent.getAction() ) {
                case MotionEvent.ACTION_DOWN:
                    isPressingButton = true;
                    break;
                // A swipe that takes the gesture over ends it with a cancel instead of an up.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    isPressingButton = false;
                    // Releasing before the 3.5 s timer fires cancels the pending customization and
                    // consumes the event.
                    if( presetButtonId > -1 ) {
                        handler.removeCallbacks(longPresetRunnable);
                        presetButtonId = -1;
                        return true;
                    }
                    break;
            }
            // Returning false lets the button still see the press, so click and long-click
            // detection keep working.
            return false;
        }
    };

    private View.OnTouchListener handleLifts = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch( motionEvent.getAction() ){
                case MotionEvent.ACTION_DOWN:
                    isPressingButton = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    isPressingButton = false;
                    break;
            }
            return false;
        }
    };

    public void setListener( FragmentListener callback ){
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_lift, container, false );

        settings = view.findViewById( R.id.settings_button );
        headUp = view.findViewById( R.id.hu_button );
        headDown = view.findViewById( R.id.hd_button );
        footUp = view.findViewById( R.id.fu_button );
        footDown = view.findViewById( R.id.fd_button );
        lumbarUp = view.findViewById( R.id.lu_button );
        lumbarDown = view.findViewById( R.id.ld_button );
        lounge = view.findViewById( R.id.preset_button1 );
        antisnore = view.findViewById( R.id.preset_button2 );
        zerogravity = view.findViewById( R.id.preset_button3 );
        incline = view.findViewById( R.id.preset_button4 );
        flat = view.findViewById( R.id.flat_button );
        light = view.findViewById( R.id.light_button );
        mic = view.findViewById( R.id.mic_button );
        instructions = view.findViewById( R.id.instructions_container );
        instructionsOkButton = view.findViewById( R.id.ok_button );
        quickhelp = view.findViewById( R.id.help_button );

        checkFirstRun();
        setButtonPerformance( view );

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        /*
         * A button may still have been held when the user switched away from
         * this fragment, so the pressed state is reset once it is visible again.
         */
        if( isVisibleToUser )
            isPressingButton = false;

    }

    @Override
    public void onPause() {
        // Stops any repeating lift command and any armed preset timer when the fragment leaves the
        // screen.
        if( handler != null )
            handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private void checkFirstRun(){
        SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // A missing "run" value reads as 1, so only the first launch shows the instructions.
        // commit stores the 0 synchronously, and swiping stays disabled until the OK button
        // re-enables it.
        if( settings.getInt( "run", 1 ) == 1 ){
            editor.putInt("run", 0 );
            editor.commit();
            instructions.setVisibility( View.VISIBLE );
            callback.toggleSwipeFeature( false );
        }
    }

    private void setButtonPerformance( View view ){
        mic.setOnClickListener( this );

        flat.setOnClickListener( this );
        light.setOnClickListener( this );

        lounge.setOnClickListener( this );
        incline.setOnClickListener( this );
        settings.setOnClickListener( this );

        antisnore.setOnClickListener( this );
        zerogravity.setOnClickListener( this );

        instructionsOkButton.setOnClickListener( this );
        quickhelp.setOnClickListener( this );

        // Long presses: the three presets arm customization, the six lift buttons start repeating,
        // and light sends its own code.
        lounge.setOnLongClickListener( this );
        incline.setOnLongClickListener( this );
        zerogravity.setOnLongClickListener( this );
        headUp.setOnLongClickListener(this);
        footUp.setOnLongClickListener(this);
        lumbarUp.setOnLongClickListener(this);
        headDown.setOnLongClickListener(this);
        footDown.setOnLongClickListener(this);
        lumbarDown.setOnLongClickListener(this);

        light.setOnLongClickListener( this );

        // These touch listeners set and clear isPressingButton, which the repeat loop, the preset
        // timer and onClick all depend on.
        headUp.setOnTouchListener( handleLifts );
        footUp.setOnTouchListener( handleLifts );
        headDown.setOnTouchListener( handleLifts );
        footDown.setOnTouchListener( handleLifts );
        lumbarUp.setOnTouchListener( handleLifts );
        lumbarDown.setOnTouchListener( handleLifts );

        lounge.setOnTouchListener( handleCustom );
        incline.setOnTouchListener( handleCustom );
        zerogravity.setOnTouchListener( handleCustom );
    }

    @Override
    public void onClick(View view) {
        // Taps are dropped while any lift or preset button is held down, for example tapping flat
        // with one finger while another holds head-up.
        if( isPressingButton ) {
            return;
        } else if( view.getId() == R.id.settings_button ) {
            callback.sendCommand( 999 );
        } else if( view.getId() == R.id.mic_button ) {
            micButtonTapped();
        } else if( view.getId() == R.id.preset_button2 ) {
            callback.sendCommand( 112 );
        } else if( view.getId() == R.id.flat_button  ) {
            callback.sendCommand( 111 );
        } else if( view.getId() == R.id.light_button ) {
            callback.sendCommand( 130 );
        } else if( view.getId() == R.id.preset_button1 ) {
            callback.sendCommand( 113 );
        } else if( view.getId() == R.id.preset_button3 ) {
            callback.sendCommand( 114 );
        } else if( view.getId() == R.id.preset_button4 ) {
            callback.sendCommand( 115 );
        } else if( view.getId() == R.id.ok_button ) {
            callback.toggleSwipeFeature(true);
            instructions.setVisibility( View.GONE );
        } else if( view.getId() == R.id.help_button ) {
            callback.sendCommand( 1000 );
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Lift buttons get codes 101 to 106 and start the repeat loop right away; returning true
        // means no tap fires when the finger lifts.
        if( view.getId() == R.id.hu_button ){
            longLiftCode = 101;
            handler.post( longLiftRunnable );
        } else if( view.getId() == R.id.hd_button ){
            longLiftCode = 102;
            handler.post( longLiftRunnable );
        } else if( view.getId() == R.id.fu_button ){
            longLiftCode = 103;
            handler.post( longLiftRunnable );
        } else if( view.getId() == R.id.fd_button ){
            longLiftCode = 104;
            handler.post( longLiftRunnable );
        } else if( view.getId() == R.id.lu_button ){
            longLiftCode = 105;
            handler.post( longLiftRunnable );
        } else if( view.getId() == R.id.ld_button ){
            longLiftCode = 106;
            handler.post( longLiftRunnable );
        } else if( view.getId() == R.id.light_button ){
            callback.sendCommand( 131 );
        } else {
            // Only lounge, incline and zero gravity reach here, since no other view registers this
            // long-click listener.
            presetButtonId = view.getId();
            handler.postDelayed( longPresetRunnable, 3500 );
        }
        return true;
    }

    public void micButtonTapped(){
        // Voice commands are offered only while the listener reports a bed connection.
        if( !callback.isConnectedToBed() )
            return;
        try {
            Intent intentSS = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intentSS.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intentSS.putExtra(RecognizerIntent.EXTRA_PROMPT, "Verge Voice Command");
            startActivityForResult(intentSS, SPEECH_REQUEST_CODE);
        } catch (ActivityNotFoundException a) {
            // With no speech recognizer available, a store listing is opened instead, through the
            // store app if present or else in a browser.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + "com.google.android.googlequicksearchbox")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.googlequicksearchbox")));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the first match, the recognizer's most likely one, is used; an empty match shows a
        // toast instead of sending anything.
        if (resultCode == Activity.RESULT_OK && requestCode == SPEECH_REQUEST_CODE) {
            List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                String mainMatch = matches.get(0);
                if (mainMatch.equals("")) {
                    ServiceUtility.showToast(getContext(), "Unable to process speech.");
                } else {
                    handleCommand(mainMatch);
                }
            }
        }
    }

    private void handleCommand(String mainMatch) {
        // ServiceUtility maps the phrase to a command code, which is sent unchanged.
        int command = ServiceUtility.processVoiceCommand(mainMatch);
        callback.sendCommand(command);
    }

    private void handlePresetButton( int buttonId ){
        // Each of the three presets shows a notice and sends its save code (lounge 118, zero
        // gravity 116, incline 117); any other id only clears the held flag.
        isPressingButton = false;
        switch( buttonId ){
            case R.id.preset_button1:
                ServiceUtility.showDialog(getContext(), "Customizing Lounge to new position.", new ServiceUtility.singleAdapterCallback() {
                    @Override
                    public void okButton() {
                    }
                });
                callback.sendCommand( 118 );
                break;
            case R.id.preset_button3:
                ServiceUtility.showDialog(getContext(), "Customizing Zero Gravity to new position.", new ServiceUtility.singleAdapterCallback() {
                    @Override
                    public void okButton() {}
                });
                callback.sendCommand( 116 );
                break;
            case R.id.preset_button4:
                ServiceUtility.showDialog(getContext(), "Customizing Incline to new position.", new ServiceUtility.singleAdapterCallback() {
                    @Override
                    public void okButton() {}
                });
                callback.sendCommand( 117 );
                break;
        }
    }
}
