package com.valvira.mf900.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valvira.mf900.R;

/**
 * The app's help: what the remote's pages do and which voice phrases it knows.
 */
public class QuickHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All help text comes from the layout; nothing on this screen is set in code.
        setContentView(R.layout.activity_quick_help);
    }
}
