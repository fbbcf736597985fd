/*
 * Shows a glossary list in a welcome screen and opens a dialog with the HTML description of any
 * tapped term. getInstance must run first, because it stores the module in a static field that
 * onAttach and onCreateView use without a null check. The terms and descriptions come from two
 * static lists in ContentModule, read by position, and a glossary fetch is started each time the
 * view is built.
 */
package de.velbetia.wiso.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.adapter.GlossaryAdapter;
import de.velbetia.wiso.module.ModuleWelcome;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.RSSParser;

import java.util.List;

public class FragmentWelcome extends Fragment {
	/**
	 * Static, so it is shared by every instance and replaced by each getInstance call.
	 */
	private static ModuleWelcome moduleWelcome;
	List<String> wait = null;
	List<String> list2 = null;
	private RSSParser.RSSItem selected;
	private ListView list;


	public FragmentWelcome() {
	}

	public static FragmentWelcome getInstance(ModuleWelcome module) {
		moduleWelcome = module;

		return new FragmentWelcome();
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// Set again in onCreateView, so the value is 1 whether or not the view is rebuilt after
		// attaching.
		moduleWelcome.eData = 1;
		((ActivityMain)getActivity()).setActionBarTitle(getResources().getString(R.string.module_welcome));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Started on each view creation; the adapter below is built from ContentModule.welcomeList
		// right away, without waiting for this fetch.
		new ModuleWelcome.GetGlossary().execute();

		moduleWelcome.eData = 1;
		
		View root = inflater.inflate(R.layout.fragment_glossary, container, false);

		ListView glossList = new ListView(app);
		
		ViewGroup parent = root.findViewById(R.id.gList);

		// The adapter is given the shared static list, not a copy made here.
		glossList.setAdapter(new GlossaryAdapter(app, ContentModule.welcomeList));
		parent.addView(glossList);

		glossList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The title and body use the same position in welcomeList and descWelcomeList, so
				// both lists must have the same order and length.
				builder.setTitle(Html.fromHtml(ContentModule.welcomeList.get(pos)));

				TextView tv = new TextView(getActivity());
				tv.setPadding(app.dpToPx(16), app.dpToPx(16), app.dpToPx(16), app.dpToPx(16));
				// Adds a break after each list item, so items don't run together when the HTML is
				// rendered as plain styled text.
				String html = ContentModule.descWelcomeList.get(pos).replace("</li>", "</li> <br/>");
				app.Log(html);
				tv.setText(Html.fromHtml(html));
				// Without LinkMovementMethod, links in the description would show but could not be
				// tapped.
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setLinksClickable(true);

				builder.setView(tv);
				// Its click handler is empty; the dialog closes only because a builder button
				// dismisses it by default.
				builder.setPositiveButton(app.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {

					}
				});

				builder.create();
				builder.show();

			}

		});
		return root;
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_news, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		//noinspection SimplifiableIfStatement
		if (id == R.id.action_refresh) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	
	private void update(boolean hadUserInteraction) {		
		list.invalidate();
	}
}
