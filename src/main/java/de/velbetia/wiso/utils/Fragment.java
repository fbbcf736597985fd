/*
 * Base screen fragment that keeps a title and sends present and dismiss requests through the
 * hosting ActivityMain. It records the removeLast flag of its latest presentation in onBackStack.
 */
package de.velbetia.wiso.utils;

import de.velbetia.wiso.Application;
import de.velbetia.wiso.ui.ActivityMain;

public abstract class Fragment extends androidx.fragment.app.Fragment {
	// ------------------------------ Members ---------------------------------
	private boolean onBackStack = false;
	protected Application app;
	public String title;

	// --------------------------- Constructor --------------------------------
	public Fragment() {
		super();
		app = Application.getInstance();
	}

	public void setDefaultTitle() {
		title = "Campus";
	}

	public void seteTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	// ----------------------- Dismiss and Present ----------------------------
	public boolean onBackStack() {
		return onBackStack;
	}

	public boolean allowBackPressed() {
		return true;
	}

	/**
	 * Uses removeLast true and the application's animation setting.
	 */
	public void presentFragment(Fragment fragment) {
		presentFragment(fragment, true, app.shouldAnimate());
	}

	public void presentFragment(Fragment fragment, boolean removeLast) {
		presentFragment(fragment, removeLast, app.shouldAnimate());
	}

	public void presentFragment(Fragment fragment, boolean removeLast, boolean animated) {
		// The cast requires the host to be ActivityMain. When the fragment is detached,
		// getActivity is null and nothing is presented, but onBackStack is still updated.
		ActivityMain activity = (ActivityMain) getActivity();
		onBackStack = removeLast;
		if (activity != null) {
			activity.presentFragment(fragment, removeLast, animated);
		}
	}

	protected void dismissFragment() {
		dismissFragment(app.shouldAnimate());
	}

	protected void dismissFragment(boolean animated) {
		ActivityMain activity = (ActivityMain) getActivity();
		if (activity != null) {
			activity.dismissFragment(this, animated);
		}
		// Cleared even when no activity is attached.
		onBackStack = false;
	}

}
