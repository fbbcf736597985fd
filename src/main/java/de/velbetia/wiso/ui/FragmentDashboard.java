/*
 * Builds the dashboard screen: onCreateView starts three background downloads of glossary-style
 * JSON lists, then lays out each active content module, either as a full-width preview or as a
 * half-size tile, followed by fixed internal and external link tiles that global settings switch
 * on. Half-size tiles go two per row into thirteen row containers, placed by a running link index
 * that each addLink call returns incremented. For modules whose eData is 1, 2 or 3, a click copies
 * the matching downloaded lists into static ContentModule fields before presenting the module's
 * fragment, and shows a wait dialog while those lists are still empty. The download tasks replace
 * the fragment's list fields only in onPostExecute, which AsyncTask runs on the main thread, and
 * two of them also save the sorted entries as JSON to private files.
 */
package de.velbetia.wiso.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import de.velbetia.wiso.Application;
import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.module.ModuleBrowser;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.GlossaryItem;
import de.velbetia.wiso.utils.ServiceHandler;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * app and presentFragment are used here without being declared, so they come from the project's
 * Fragment base class.
 */
public class FragmentDashboard extends Fragment
{
	//Content with Links (half-size) will be put into one of those ViewGroups
	private ViewGroup containerLinks0;
	/**
	 * Each row container takes two consecutive link indices: containerLinks0 holds indices 0 and
	 * 1, containerLinks1 holds 2 and 3, and so on up to containerLinks12 for 24 and 25, as mapped
	 * in addLink(View, int).
	 */
	private ViewGroup containerLinks1;
	private ViewGroup containerLinks2;
	private ViewGroup containerLinks3;
	private ViewGroup containerLinks4;
	private ViewGroup containerLinks5;
	private ViewGroup containerLinks6;
	private ViewGroup containerLinks7;
	private ViewGroup containerLinks8;
	private ViewGroup containerLinks9;
	private ViewGroup containerLinks10;
	private ViewGroup containerLinks11;
	private ViewGroup containerLinks12;

	//Content with full-size previews will be put into this ViewGroup
	private ViewGroup previewContainer;

	/**
	 * The title is set before super.onAttach, and the cast assumes the host activity is an
	 * ActivityMain; any other host throws ClassCastException here.
	 */
	@Override
	public void onAttach(Context context)
	{
		ActivityMain activityMain = (ActivityMain)getActivity();
		activityMain.setActionBarTitle(getResources().getString(R.string.app_name));
		super.onAttach(context);
	}

	/**
	 * Both lists are swapped out as whole new objects by getGlossary.onPostExecute; descList holds
	 * the sorted GlossaryItem objects in the same order as the titles in glossaryList.
	 */
	public List<String> glossaryList = new ArrayList<>();
	public List<GlossaryItem> descList = new ArrayList<>();
	SharedPreferences prefs = null;


	/**
	 * Filled by getWelcomeGlossary; the click handler treats an empty welcomeList as data not yet
	 * available.
	 */
	public List<String> welcomeList = new ArrayList<>();
	public List<String> descWelcomeList = new ArrayList<>();

	/**
	 * Filled by getBeratungsGlossary; beratungdescList holds plain description strings in the same
	 * order as beratungList.
	 */
	public List<String> beratungList = new ArrayList<>();
	public List<String> beratungdescList = new ArrayList<>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		// The three downloads start every time the view is created, run independently and may
		// finish in any order, so each list field can be filled at a different moment.
		new getGlossary().execute();
		new getBeratungsGlossary().execute();
		new getWelcomeGlossary().execute();

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_dashboard, container, false);
		// The fields outlive the view, so on a repeated call they still point to the previous
		// layout's containers; emptying them releases the module previews and tiles added last
		// time. Checking previewContainer alone is enough because all thirteen link containers are
		// assigned together with it below.
		if (previewContainer != null) {
			previewContainer.removeAllViews();
			containerLinks0.removeAllViews();
			containerLinks1.removeAllViews();
			containerLinks2.removeAllViews();
			containerLinks3.removeAllViews();
			containerLinks4.removeAllViews();
			containerLinks5.removeAllViews();
			containerLinks6.removeAllViews();
			containerLinks7.removeAllViews();
			containerLinks8.removeAllViews();
			containerLinks9.removeAllViews();
			containerLinks10.removeAllViews();
			containerLinks11.removeAllViews();
			containerLinks12.removeAllViews();
		}


		// The array order decides the order of full previews and of half-size module tiles; module
		// tiles always take the lowest link indices, before any fixed link below.
		ContentModule[] modules = app.getAllModules();
		//ViewGroup containing Page Contents
		previewContainer = rootView.findViewById(R.id.container_module_previews);
		previewContainer.removeAllViews(); //remove all previews

		//ViewGroups containing external LINKS
		containerLinks0 = rootView.findViewById(R.id.container_links0);
		containerLinks0.removeAllViews();
		containerLinks1 = rootView.findViewById(R.id.container_links1);
		containerLinks1.removeAllViews();
		containerLinks2 = rootView.findViewById(R.id.container_links2);
		containerLinks2.removeAllViews();
		containerLinks3 = rootView.findViewById(R.id.container_links3);
		containerLinks3.removeAllViews();
		containerLinks4 = rootView.findViewById(R.id.container_links4);
		containerLinks4.removeAllViews();
		containerLinks5 = rootView.findViewById(R.id.container_links5);
		containerLinks5.removeAllViews();
		containerLinks6 = rootView.findViewById(R.id.container_links6);
		containerLinks6.removeAllViews();
		containerLinks7 = rootView.findViewById(R.id.container_links7);
		containerLinks7.removeAllViews();
		containerLinks8 = rootView.findViewById(R.id.container_links8);
		containerLinks8.removeAllViews();
		containerLinks9 = rootView.findViewById(R.id.container_links9);
		containerLinks9.removeAllViews();
		containerLinks10 = rootView.findViewById(R.id.container_links10);
		containerLinks10.removeAllViews();
		containerLinks11 = rootView.findViewById(R.id.container_links11);
		containerLinks11.removeAllViews();
		containerLinks12 = rootView.findViewById(R.id.container_links12);
		containerLinks12.removeAllViews();

		// Running index of half-size tiles; each addLink call returns it plus one, and its final
		// parity decides whether a filler view is needed.
		int linkCount = 0;

		/********************* CONTENT ************************/
		//for each module, add previews to page accordingly.
		//be aware that content with half-size previews have to be added next, with correct indices!
		for(int i = 0; i<modules.length; i++)
		{
			final ContentModule module = modules[i];
			// Inactive modules get no preview and consume no link index.
			if(!module.active()) continue;
			//get preview (maybe create it first) and set onClick listener to present the fragment
			View preview = module.getPreview();

			// A module's preview may still be attached to a container from an earlier layout, and
			// Android throws IllegalStateException when a view that already has a parent is added,
			// so it is detached first.
			ViewGroup parent = (ViewGroup) preview.getParent();
			if (parent != null) parent.removeView(preview);

			preview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A module that is not ready never reaches getFragment; the user sees its
					// notReadyText in a dialog instead.
					if (module.isReady()) {
						// The lists are placed in static ContentModule fields before getFragment
						// is called, so each click hands over whatever the latest completed
						// download produced.
						if (module.eData == 1) {
							// Still empty while the download runs, after a failed request
							// (onPostExecute returns early and keeps the initial empty list), or
							// when the server sent no entries; each of these cases shows the wait
							// dialog.
							if (!glossaryList.isEmpty()) {
								ContentModule.descList = descList;
								ContentModule.glossaryList = glossaryList;
								final Fragment f = module.getFragment();
								if (f != null)
									presentFragment(f);
							} else {
								(new AlertDialog.Builder(app.context()))
										.setTitle(module.title())
										.setMessage("please wait.")
										.setPositiveButton("Ok", null)
										.show();			}
						}
						else if (module.eData == 2) {
							// Same handling as eData 1, but with the welcome download's titles and
							// descriptions.
							if (!welcomeList.isEmpty()) {
								ContentModule.descWelcomeList = descWelcomeList;
								ContentModule.welcomeList = welcomeList;
								final Fragment f = module.getFragment();
								if (f != null)
									presentFragment(f);
							} else {
								(new AlertDialog.Builder(app.context()))
										.setTitle(module.title())
										.setMessage("please wait.")
										.setPositiveButton("Ok", null)
										.show();			}
						} else if (module.eData == 3) {
							// Same handling as eData 1, but with the lists from
							// getBeratungsGlossary.
							if (!beratungList.isEmpty()) {
								ContentModule.beratungdescList = beratungdescList;
								ContentModule.beratungList = beratungList;
								final Fragment f = module.getFragment();
								if (f != null)
									presentFragment(f);
							} else {
								(new AlertDialog.Builder(app.context()))
										.setTitle(module.title())
										.setMessage("please wait.")
										.setPositiveButton("Ok", null)
										.show();			}

						}
						else {
							// Modules without downloaded data are presented directly; any
							// exception thrown while presenting is logged and the dashboard stays
							// visible.
							final Fragment f = module.getFragment();
							if (f != null) {
								try {
									presentFragment(f);
								} catch (Exception e) {
									Log.d("DEBUG", e.getLocalizedMessage());
								}
							}
						}
					}	// end of "module.isReady()
						else {
							(new AlertDialog.Builder(app.context()))
									.setTitle(module.title())
									.setMessage(module.notReadyText())
									.setPositiveButton("Ok", null)
									.show();
						}

				}
			});

			// Clickable but not focusable, so taps trigger the listener without the tile becoming
			// a focus stop.
			preview.setClickable(true);
			preview.setFocusable(false);
			preview.setFocusableInTouchMode(false);
			//add preview if big, and link if small
			if (module.previewSize() == ContentModule.PreviewSize.FULL) {
				previewContainer.addView(preview);
			}
			else
				//add half-size view
				linkCount = addLink(preview, linkCount);
		}

		/********************* LINKS ************************/
		Storage.Entity globalSettings = app.global();
		//link to search fragments
		if(globalSettings.get("stud").bool(true))
		{
			// Each fixed tile appears when its global setting key reads true through bool(true),
			// and tiles take indices in this order, so switching one off shifts every later tile
			// up one slot. These pseudo-URL schemes open no browser; the click handler in addLink
			// matches them case-insensitively to pick an internal fragment, so the strings here
			// and there must stay identical.
			linkCount = addLink("study://" + "/", app.string(R.string.dash_study), rootView, R.drawable.icon_kontaktliste, linkCount, "UNI");
		}
		if(globalSettings.get("lib").bool(true))
		{
			linkCount = addLink("lib://"  + "/", app.string(R.string.dash_library), rootView, R.drawable.icon_opec_buchfinder, linkCount, "UNI");
		}
		if(globalSettings.get("social").bool(true))
		{
			linkCount = addLink("smedia://"  + "/", app.string(R.string.social_media), rootView, R.drawable.icon_socialmedia, linkCount, "UNI");
		}
		if(globalSettings.get("social_wiwi").bool(true))
		{
			// Shares the social media title with the previous tile; only the label, icon and
			// target fragment differ.
			linkCount = addLink("smedia_wiwi://"  + "/", app.string(R.string.social_media), rootView, R.drawable.wiwi_icon_socialmedia, linkCount, "WISO");
		}

		//add all external default + requested links
		//Mail
		if(globalSettings.get("mail").bool(true))
		{
			// Real URLs reach the handler's else branch and open in a Custom Tab, or in the in-app
			// browser if that launch fails.
			linkCount = addLink("https://mail.university.example/", app.string(R.string.dash_mail), rootView, R.drawable.placeholder_mail, linkCount, "UNI");
		}
		//Box
		if(globalSettings.get("box").bool(true))
		{
			linkCount = addLink("https://box.university.example/login", app.string(R.string.dash_box), rootView, R.drawable.placeholder_box, linkCount, "UNI");
		}
		//academy
		if(globalSettings.get("academy").bool(true))
		{
			linkCount = addLink("https://academy.university.example", app.string(R.string.dash_academy), rootView, R.drawable.placeholder_academy, linkCount, "UNI");
		}
		//MED
		if(globalSettings.get("fac_med").bool(true))
		{
			// The last argument is the label shown in the tile's facText view.
			linkCount = addLink("http://med.university.example/", app.string(R.string.linkFaculty), rootView, R.drawable.med_fachbereich, linkCount, "MED");
		}
		//WiWi
		if(globalSettings.get("fac_wiwi").bool(true))
		{
			linkCount = addLink("http://econ.university.example/", app.string(R.string.linkFaculty), rootView, R.drawable.wiwi_fachbereich, linkCount, "WISO");
		}
		//Rewi
		if(globalSettings.get("fac_rewi").bool(true))
		{
			linkCount = addLink("http://law.university.example/index.php", app.string(R.string.linkFaculty), rootView, R.drawable.wiwi_fachbereich, linkCount, "REWI");
		}
		//Nat
		if(globalSettings.get("fac_nat").bool(true))
		{
			linkCount = addLink("http://sci.university.example/", app.string(R.string.linkFaculty), rootView, R.drawable.nat_fachbereich, linkCount, "NAT");
		}
		//philo
		if(globalSettings.get("fac_phil").bool(true))
		{
			linkCount = addLink("http://arts.university.example/", app.string(R.string.linkFaculty), rootView, R.drawable.phil_fachbereich, linkCount, "PHIL");
		}
		//Tech
		if(globalSettings.get("fac_tech").bool(true))
		{
			linkCount = addLink("http://tech.university.example/", app.string(R.string.linkFaculty), rootView, R.drawable.tech_fachbereich, linkCount, "TECH");
		}

		//TERMIN MED
		if(globalSettings.get("term_med").bool(true))
		{
			linkCount = addLink("https://med.university.example/startseite/veranstaltungen/", app.string(R.string.dash_calendar), rootView, R.drawable.med_icon_termine, linkCount, "MED");
		}

		//TERMIN WIWI
		if(globalSettings.get("term").bool(true))
		{
			linkCount = addLink("http://econ.university.example/aktuelles/termine/", app.string(R.string.dash_termin), rootView, R.drawable.wiwi_icon_termine, linkCount, "WISO");
		}

		//TERMIN Philo
		if(globalSettings.get("term_phil").bool(true))
		{
			linkCount = addLink("https://arts.university.example/infocenter/veranstaltungen/",  app.string(R.string.dash_calendar), rootView, R.drawable.phil_icon_termine, linkCount, "PHIL");
		}

		//TERMIN TECH
		if(globalSettings.get("term_tech").bool(true))
		{
			linkCount = addLink("http://tech.university.example/infocenter/veranstaltungskalender/",  app.string(R.string.dash_calendar), rootView, R.drawable.tech_icon_termine, linkCount, "TECH");
		}

		//TERMIN NAT
		if(globalSettings.get("term_nat").bool(true))
		{
			linkCount = addLink("http://sci.university.example/calendar/",  app.string(R.string.dash_calendar), rootView, R.drawable.nat_icon_termine, linkCount, "NAT");
		}

		//TERMIN university
		if(globalSettings.get("term_fau").bool(true))
		{
			linkCount = addLink("https://www.university.example/veranstaltungen/", app.string(R.string.dash_calendar), rootView, R.drawable.icon_termine, linkCount, "UNI");
		}

		//TERMIN REWI
		if(globalSettings.get("term_rewi").bool(true))
		{
			linkCount = addLink("https://law.university.example/aktuelle-veranstaltungen/",  app.string(R.string.dash_calendar), rootView, R.drawable.wiwi_icon_termine, linkCount, "REWI");
		}
		//WiWi Blog
		if(globalSettings.get("blog_wiwi").bool(true))
		{
			linkCount = addLink("http://blog.econ.university.example/", app.string(R.string.blog), rootView, R.drawable.wiwi_icon_redaktionsblog, linkCount, "WISO");
		}
		//WiWi Newsletter
		if(globalSettings.get("nletter").bool(true))
		{
			linkCount = addLink("http://econ.university.example/meldungen/newsletter.shtml", app.string(R.string.newsletter), rootView, R.drawable.wiwi_icon_newsletter, linkCount, "WISO");
		}


		//if the number of links is odd, add a link full size invisible link (dummy) to make the last visible link
		//appear correctly horizontally centered
		if ((linkCount & 1) != 0)
		{
			// Example: with seven tiles, index 6 sits alone in containerLinks3; the filler takes
			// index 7 and fills the row's second slot. Its returned index is discarded because
			// nothing is added after it, and past index 25 it is dropped like any other tile.
			View dummyLink = new View(app.context());
			addLink(dummyLink, linkCount);
		}

		// Without this call the framework never invokes onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
		// The faculty chooser dialog opens each time the view is created; a failure to show it is
		// only printed, and the layout is still returned.
		try {
			Dialog d = new Dialog(this.app);
			d.setContentView(R.layout.faculty_chooser);
			d.setTitle("Title...");
			d.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rootView;

	}

	/**
	 * Returns true only when an active network exists and reports connected or connecting; no
	 * active network gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}


	/*
	*	Appends the given view to the row container for the given link index (two links per row).
	*	Indices beyond the last row are dropped.
	*	Returns the next link index.
	*/
	private int addLink(View v, int linkCount) {
		// The row is linkCount / 2, for example index 5 goes to containerLinks2; a negative index
		// or one of 26 or more matches no case, so the view is silently not added.
		ViewGroup container = null;
		switch (linkCount) {
			case 0: case 1:
				container = containerLinks0;
				break;
			case 2: case 3:
				container = containerLinks1;
				break;
			case 4: case 5:
				container = containerLinks2;
				break;
			case 6: case 7:
				container = containerLinks3;
				break;
			case 8: case 9:
				container = containerLinks4;
				break;
			case 10: case 11:
				container = containerLinks5;
				break;
			case 12: case 13:
				container = containerLinks6;
				break;
			case 14: case 15:
				container = containerLinks7;
				break;
			case 16: case 17:
				container = containerLinks8;
				break;
			case 18: case 19:
				container = containerLinks9;
				break;
			case 20: case 21:
				container = containerLinks10;
				break;
			case 22: case 23:
				container = containerLinks11;
				break;
			case 24: case 25:
				container = containerLinks12;
				break;
		}
		if (container != null) container.addView(v);
		// The index advances even when the view was dropped, so later calls keep dropping.
		return (linkCount + 1);
	}


	/*
	*	creates a half-size view and appends it to the respective container
	*	executes appropriate actions when clicking on it
	*	returns the next link index
	*/
	private int addLink(final String url, final String title, ViewGroup rootView, int image, int linkCount, String faculty)
	{
		// create container
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1 );

		// Each tile is wrapped in its own LinearLayout with weight 1, which a LinearLayout row
		// uses to split its space among the tiles it holds.
		ViewGroup container = new LinearLayout(app.context());
		params.setMargins(0, 0, 0, 0);
		container.setPadding(0, 0, 0, 0);
		container.setLayoutParams(params);

		//template
		LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with the wrapper as parent gives the template matching layout params, while
		// attachToRoot false leaves the explicit addView call below to attach it.
		View view = inflater.inflate(R.layout.template_preview_half, container, false);

		//add text and icon
		ImageView imageBody = view.findViewById(R.id.imageBody);
		ImageView iconView = view.findViewById(R.id.iconTitle);
		TextView titleTextView = view.findViewById(R.id.textTitle);
		TextView facTextView = view.findViewById(R.id.facText);

		facTextView.setText(faculty);
		// The same drawable serves as both the large body image and the small title icon.
		imageBody.setImageResource(image);
		iconView.setImageResource(image);
		titleTextView.setText(title);

		container.addView(view);

		//action if clicked
		container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//internal links present their fragment
				if (url.equalsIgnoreCase("smedia://" + "/"))
				{
					presentFragment(new FragmentSocialMedia());
				} else if (url.equalsIgnoreCase("smedia_wiwi://"  + "/")) {

					presentFragment(new FragmentSocialMediaWiWi());
				}
				else if (url.equalsIgnoreCase("study://"  + "/")) {
				presentFragment(new FragmentStudies());
			}
				else if (url.equalsIgnoreCase("lib://"  + "/")) {
					presentFragment(new FragmentLibrary());

				}
				// external links open in a custom tab, falling back to the in-app browser
				else {


				// Any exception from building or launching the Custom Tab, such as no app able to
				// handle the intent, falls back to the in-app browser module.
				try {
					/*********************************************************/
					CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
					builder.addDefaultShareMenuItem();
					builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.f1));
					builder.setShowTitle(true);

					CustomTabsIntent customTabsIntent = builder.build();
					customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
					/*********************************************************/
				} catch (Exception e) {
					// The browser module receives its target through these static fields, so they
					// must be set before getFragment is called.
					Application.url = url;
					Application.browserTitle = title;
					Fragment fragment = new ModuleBrowser().getFragment();
					presentFragment(fragment);
				}
				}

			}
		});
		container.setClickable(true);
		container.setFocusable(false);
		container.setFocusableInTouchMode(false);
		// Placement is delegated to addLink(View, int), which returns the incremented index the
		// caller must keep.
		return addLink(container, linkCount);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_fragment_dashboard, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if (item.getItemId() == R.id.action_settings)
		{
				// In debug builds the storage contents are printed before the settings screen
				// opens.
				if (app.debug())
					app.getStorage().debugPrintDb();
				presentFragment(new FragmentSettings());
				return true;
		}
		// Items other than settings are passed to the base class.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Downloads the glossary in doInBackground and keeps the parsed array in the task's field;
	 * onPostExecute then builds the sorted lists on the main thread, where the fragment's fields
	 * can be replaced.
	 */
	private class getGlossary extends AsyncTask<Void, Void, Void> {
		JSONArray glossary = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Creating service handler class instance
				ServiceHandler sh = new ServiceHandler();

				// Making a request to url and getting response
				String jsonStr = sh.makeServiceCall(app.getResources().getString(R.string.API) + app.getResources().getString(R.string.URL_GLOSSARY), ServiceHandler.GET);
				// A null response leaves glossary null, which makes onPostExecute return without
				// touching the fragment.
				if (jsonStr != null) {
					try {
						Log.d("Response: ", "> " + jsonStr);
						JSONObject jsonObj = new JSONObject(jsonStr);
						// The response must be a JSON object with a "glossar" array; a missing key
						// throws JSONException, which is caught and leaves glossary null.
						glossary = jsonObj.getJSONArray("glossar");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("DebugTest", "Couldn't get any data from the url");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (glossary == null) return; // request failed: keep the lists shown so far
			List<GlossaryItem> wordBook = new ArrayList<>();
			try {
				List<String> glossaryList = new ArrayList<>();
				List<String> descList = new ArrayList<>();
				// Every entry needs title, desc and letter; one missing field throws in getString
				// and discards the whole batch, because the fragment's fields are assigned only
				// after the loop.
				for(int i=0;i < glossary.length();i++){
					JSONObject uniObject = glossary.getJSONObject(i);
					GlossaryItem word = new GlossaryItem();

					// Read the fields of the glossary entry
					String title = uniObject.getString("title");
					String desc = uniObject.getString("desc");
					String letter = uniObject.getString("letter");


					word.title = title;
					word.description = desc;
					word.letter = letter;
					wordBook.add(word);
				}

				// Sorting uses GlossaryItem's natural ordering and happens before the lists are
				// built, so titles and descriptions share one order.
				Collections.sort(wordBook);

				for (GlossaryItem word:wordBook) {
					app.Log(word.letter+"/n"+word.title+"/n"+word.description);
					glossaryList.add(word.getTitle());
					descList.add(word.getDescription());
				}
				// New list objects replace the old ones rather than being mutated, so lists
				// already copied into ContentModule by an earlier click keep their contents until
				// the next click copies these.
				FragmentDashboard.this.glossaryList = glossaryList;
				// descList receives the sorted GlossaryItem objects themselves, index-aligned with
				// glossaryList.
				FragmentDashboard.this.descList = wordBook;

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Uses the same download, parse and sort pipeline as getGlossary with the URL_BERATUNG path,
	 * and additionally writes the sorted entries to a file.
	 */
	private class getBeratungsGlossary extends AsyncTask<Void, Void, Void> {
		JSONArray beratung = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Creating service handler class instance
				ServiceHandler sh = new ServiceHandler();

				// Making a request to url and getting response
				String jsonStr = sh.makeServiceCall(app.getResources().getString(R.string.API) + app.getResources().getString(R.string.URL_BERATUNG), ServiceHandler.GET);
				if (jsonStr != null) {
					try {
						Log.d("Response: ", "> " + jsonStr);
						JSONObject jsonObj = new JSONObject(jsonStr);
						beratung = jsonObj.getJSONArray("glossar");
						// Logs the number of entries received before parsing starts.
						app.Log(""+beratung.length());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("DebugTest", "Couldn't get any data from the url");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (beratung == null) return; // request failed: keep the lists shown so far
			List<GlossaryItem> wordBook = new ArrayList<>();
			try {
				List<String> beratungList = new ArrayList<>();
				List<String> descList = new ArrayList<>();
				for(int i=0;i < beratung.length();i++){
					JSONObject uniObject = beratung.getJSONObject(i);
					GlossaryItem word = new GlossaryItem();

					// Read the fields of the glossary entry
					String title = uniObject.getString("title");
					String desc = uniObject.getString("desc");
					String letter = uniObject.getString("letter");


					word.title = title;
					word.description = desc;
					word.letter = letter;
					wordBook.add(word);
				}
				app.Log("jajajajajajaja  "+wordBook.size());

				Collections.sort(wordBook);

				for (GlossaryItem word:wordBook) {
					app.Log(word.letter+"/n"+word.title+"/n"+word.description);
					beratungList.add(word.getTitle());
					descList.add(word.getDescription());
				}


				// The sorted entries are serialized with Gson and written to the private file
				// config.txt, which MODE_PRIVATE overwrites on every successful download; this
				// runs on the main thread inside onPostExecute.
				Gson gson = new Gson();
				String json = gson.toJson(wordBook);

				OutputStreamWriter writer = null;
				try {
					writer = new OutputStreamWriter(app.openFileOutput("config.txt", Context.MODE_PRIVATE));
					writer.write(json);
					writer.close();
				} catch (IOException e) {
					// A failed write is only logged; the fragment's lists are still updated below.
					Log.e("Exception", "File write failed: " + e.toString());
				}
				// Unlike getGlossary, the description list stored here holds plain strings.
				FragmentDashboard.this.beratungList = beratungList;
				FragmentDashboard.this.beratungdescList = descList;

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}


	/**
	 * Uses the same pipeline as getBeratungsGlossary with the URL_WELCOME path, saving the sorted
	 * entries to welcome.txt instead.
	 */
	private class getWelcomeGlossary extends AsyncTask<Void, Void, Void> {
		JSONArray welcome = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Creating service handler class instance
				ServiceHandler sh = new ServiceHandler();

				// Making a request to url and getting response
				String jsonStr = sh.makeServiceCall(app.getResources().getString(R.string.API) + app.getResources().getString(R.string.URL_WELCOME), ServiceHandler.GET);
				if (jsonStr != null) {
					try {
						Log.d("Response: ", "> " + jsonStr);
						JSONObject jsonObj = new JSONObject(jsonStr);
						welcome = jsonObj.getJSONArray("glossar");
						app.Log(""+welcome.length());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("DebugTest", "Couldn't get any data from the url");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (welcome == null) return; // request failed: keep the lists shown so far
			List<GlossaryItem> wordBook = new ArrayList<>();
			try {
				List<String> welcomeList = new ArrayList<>();
				List<String> descList = new ArrayList<>();
				for(int i=0;i < welcome.length();i++){
					JSONObject uniObject = welcome.getJSONObject(i);
					GlossaryItem word = new GlossaryItem();

					// Read the fields of the glossary entry
					String title = uniObject.getString("title");
					String desc = uniObject.getString("desc");
					String letter = uniObject.getString("letter");


					word.title = title;
					word.description = desc;
					word.letter = letter;
					wordBook.add(word);
				}
				app.Log("jajajajajajaja  "+wordBook.size());

				Collections.sort(wordBook);

				for (GlossaryItem word:wordBook) {
					app.Log(word.letter+"/n"+word.title+"/n"+word.description);
					welcomeList.add(word.getTitle());
					descList.add(word.getDescription());
				}


				Gson gson = new Gson();
				String json = gson.toJson(wordBook);

				OutputStreamWriter writer = null;
				try {
					// Overwrites welcome.txt with the latest sorted entries as JSON.
					writer = new OutputStreamWriter(app.openFileOutput("welcome.txt", Context.MODE_PRIVATE));
					writer.write(json);
					writer.close();
				} catch (IOException e) {
					Log.e("Exception", "File write failed: " + e.toString());
				}
				// Replacing these fields is what makes the eData 2 click handler stop showing the
				// wait dialog.
				FragmentDashboard.this.welcomeList = welcomeList;
				FragmentDashboard.this.descWelcomeList = descList;

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}



	}

}
