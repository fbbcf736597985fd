/*
 * Shows the splash layout, waits about half a second on a background thread, then starts
 * ActivityMain and finishes itself.
 */
package de.velbetia.wiso.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import de.velbetia.wiso.R;

/**
 * SplashScreen of the android app.
 */
public class ActivitySplashScreen extends Activity {
    public static SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater newInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = newInflater.inflate(R.layout.activity_splash_screen, null);
        setContentView(view);
        // The wait runs off the UI thread so the splash view can still be drawn; an interrupt just
        // starts the main activity early.
        Thread splash = new Thread() {
            public void run() {
                try {
                    sleep(500);
                } catch (InterruptedException e) {
                }
                Intent intent = new Intent(getBaseContext(), ActivityMain.class);
                startActivity(intent);
                // Finishing removes the splash from the task, so Back in ActivityMain does not
                // return to it.
                finish();
            }
        };
        splash.start();
    }

}
