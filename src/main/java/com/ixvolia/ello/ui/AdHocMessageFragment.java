package com.ixvolia.ello.ui;

import android.support.v7.app.AppCompatActivity;

/**
 * Compose screen for a new message or group.
 */
public class AdHocMessageFragment extends AppCompatActivity {
}
