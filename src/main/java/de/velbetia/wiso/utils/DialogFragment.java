/*
 * Support-library dialog fragment that fetches the application singleton at construction, so
 * subclasses can use app.
 */
package de.velbetia.wiso.utils;

import de.velbetia.wiso.Application;

public class DialogFragment extends androidx.fragment.app.DialogFragment {
	// ------------------------------ Members ---------------------------------
	protected Application app;

	// --------------------------- Constructor --------------------------------
	public DialogFragment() {
		super();
		app = Application.getInstance();
	}
}
