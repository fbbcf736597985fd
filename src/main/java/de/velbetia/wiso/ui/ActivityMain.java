/*
 * Hosts one fragment at a time in R.id.container_main and keeps the action bar title in step with
 * fragment navigation. presentFragment swaps the fragment, pushes the title that was showing onto
 * stackTitle and shows the new fragment's title; onBackPressed pops that title before the
 * framework pops the fragment. onCreate opens the faculty chooser while no faculty is stored under
 * "fac", and otherwise opens the dashboard. The constructor registers the activity with app before
 * onCreate runs.
 */
package de.velbetia.wiso.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.velbetia.wiso.R;
import de.velbetia.wiso.utils.Activity;
import de.velbetia.wiso.utils.Fragment;

import java.util.Stack;

public class ActivityMain extends Activity {

    /**
     * Titles that were showing before each presentFragment call, newest on top, so Back can
     * restore them in reverse order.
     */
    private Stack<String> stackTitle;

    /**
     * Runs before onCreate, so every app call made later in onCreate already sees this activity as
     * current.
     */
    public ActivityMain() {
        app.setCurrentActivity(this);
        app.init();
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stackTitle = new Stack<String>();
        setContentView(R.layout.activity_main);
        SharedPreferences prefs = app.getSharedPreferences("shared", app.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        int fac = prefs.getInt("fac", -1);

        // -1 is the default returned when "fac" was never written, which means
        // FragmentFacultyChooser has not stored a choice yet.
        if (prefs.getInt("fac", -1) == -1) {
            app.setMainThreadPriority(9);
            presentFragment(new FragmentFacultyChooser(), false, false);
        } else {
            // On recreation the fragment manager restores the previous fragment itself, so
            // presenting the dashboard again would replace it.
            if (savedInstanceState == null) {
                app.setMainThreadPriority(9);
                presentFragment(new FragmentDashboard(), false, false);
            }
        }

    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    public void onBackPressed() {
        // The title is restored before super pops the fragment; with an empty stack the app name
        // is shown instead.
        getSupportActionBar().setTitle(stackTitle.empty() ? getString(R.string.app_name) : stackTitle.pop());
        app.hideKeyboard();
        super.onBackPressed();
    }

    /**
     * Overload that always adds the transaction to the back stack.
     */
    public void presentFragment(Fragment fragment, boolean animate) {
        presentFragment(fragment, true, animate);
    }

    public void presentFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
        // Posts a task to the main thread that only logs that thread's priority.
        app.runInMainThread(new Runnable() {
            @Override
            public void run() {
                app.Log("" + Thread.currentThread().getPriority());
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (animate) {
            fragmentTransaction.setCustomAnimations(R.anim.animation_rightmovein, R.anim.animation_leftmoveout, R.anim.animation_leftmovein, R.anim.animation_rightmoveout);
        }
        // replace removes whichever fragment currently fills container_main.
        fragmentTransaction.replace(R.id.container_main, fragment);
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null);
        }

        fragmentTransaction.commit();

        // The old title is saved before it is replaced so Back can put it back; a fragment with a
        // null title keeps the current bar title.
        String title = fragment.getTitle();
        if (getSupportActionBar().getTitle() != null)
            stackTitle.push(getSupportActionBar().getTitle().toString());
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Goes back the same way as the Back key, so the fragment and its title are restored together.
     */
    public void dismissFragment(Fragment fragment, boolean animated) {
        onBackPressed();
    }
}
