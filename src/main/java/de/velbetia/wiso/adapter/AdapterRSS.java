package de.velbetia.wiso.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import de.velbetia.wiso.Application;
import de.velbetia.wiso.R;
import de.velbetia.wiso.module.ModuleNews;
import de.velbetia.wiso.ui.FragmentNews;
import de.velbetia.wiso.utils.RSSParser;

/**
 * Universeller Adapter fuer eine ListView mit RSS-Element-Objekten
 */
public class AdapterRSS extends ArrayAdapter<RSSParser.RSSItem> {

	private FragmentNews	fragmentNews;
	private ModuleNews		moduleNews;

	/**
	 * Laedt die Feeds neu, solange das Flag "isNewsChanger" gesetzt ist
	 */
	public void checkFirstRun() {
		// "isNewsChanger" defaults to true, so the feed reloads on every construction until
		// something stores false; nothing here does.
		SharedPreferences prefs = Application.getInstance().getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);

		if(prefs.getBoolean("isNewsChanger", true)) {
			moduleNews.updateFeed(true);
		}
	}

	/**
	 * Konstruktor erzeugt eine neue Instanz
	 * 
	 * @param module	Modul mit den RSS-Items
	 * @param fragment	Fragment der Liste
	 */
	public AdapterRSS(ModuleNews module, FragmentNews fragment) {
		// Items are not handed to the base class; count and views come from moduleNews.feed.
		super(fragment.getContext(), R.layout.listitem_rss);

		fragmentNews		= fragment;
		moduleNews	= module;

		// Runs only after both fields are set, because checkFirstRun uses moduleNews.
		checkFirstRun();
	}

	/**
	 * Liefert die View eines Listenelements zurueck
	 * 
	 * @param position	Position des Items
	 * @param convertView
	 * @param parent
	 * @return			View des Items
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// getCount reports 0 while feed is null, so the list does not normally ask for views then.
		if(moduleNews.feed != null) {
			return moduleNews.createListItem(moduleNews.feed.get(position), convertView, parent);
		}
		else {
			return null;
		}
	}

	/**
	 * Anzahl der Items zurueck geben
	 * 
	 * @return	Anzahl
	 */
	@Override
	public int getCount() {
		if(moduleNews.feed != null) {
			return moduleNews.feed.size();
		}
		return 0;
	}


}
