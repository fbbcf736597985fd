/*
 * Base activity that gives subclasses the shared Application instance and passes each back press
 * to the fragment in container_main, which can block it.
 */
package de.velbetia.wiso.utils;

import androidx.appcompat.app.AppCompatActivity;

import de.velbetia.wiso.Application;
import de.velbetia.wiso.R;

public class Activity extends AppCompatActivity {
	// ------------------------------ Members ---------------------------------
	protected Application app = Application.getInstance();

	// --------------------------- Back Pressed -------------------------------
	@Override
	public void onBackPressed() {
		Fragment fragment = (Fragment) getSupportFragmentManager().findFragmentById(R.id.container_main);
		// Returning false swallows the press.
		if (fragment.allowBackPressed()) {
			super.onBackPressed();
		}
	}
}
