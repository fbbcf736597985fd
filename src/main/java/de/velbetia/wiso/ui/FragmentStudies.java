/*
 * Builds the study-links page as tiles, two per row across four row containers. Each tile opens
 * its address in a Custom Tab and falls back to the browser module's fragment when that throws. A
 * running count n goes through each addLink call; the view-placing overload puts position n into
 * row n / 2. The seven tiles give n = 7, so an empty View fills position 7 and completes the
 * fourth row.
 */
package de.velbetia.wiso.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import de.velbetia.wiso.Application;
import de.velbetia.wiso.R;
import de.velbetia.wiso.module.ModuleBrowser;
import de.velbetia.wiso.utils.Fragment;

public class FragmentStudies extends Fragment {
	
    /**
     * Row k of these containers holds positions 2k and 2k + 1, so eight positions fit in all.
     */
    private ViewGroup containerLinks0;
    private ViewGroup containerLinks1;
    private ViewGroup containerLinks2;
    private ViewGroup containerLinks3;
    
    @Override
    public void onAttach(Context context) {
		((ActivityMain)getActivity()).setActionBarTitle(getResources().getString(R.string.dash_study));
    	super.onAttach(context);
    }


    
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final ViewGroup fragmentView = (ViewGroup)inflater.inflate(R.layout.fragment_socialmedia, container, false);

		if (containerLinks0 != null) {
			// Empties the containers from the previous layout before the fields are replaced with
			// the new layout's containers.
			containerLinks0.removeAllViews();
			containerLinks1.removeAllViews();
			containerLinks2.removeAllViews();
			containerLinks3.removeAllViews();
		}
		containerLinks0 = fragmentView.findViewById(R.id.container_links0);
		containerLinks0.removeAllViews();
		containerLinks1 = fragmentView.findViewById(R.id.container_links1);
		containerLinks1.removeAllViews();
		containerLinks2 = fragmentView.findViewById(R.id.container_links2);
		containerLinks2.removeAllViews();
		containerLinks3 = fragmentView.findViewById(R.id.container_links3);
		containerLinks3.removeAllViews();

		// Titles are either literal strings or resources, and every tile gets the fixed "FAU"
		// label inside addLink.
		int n = 0;
		n = addLink("http://campus.fau.de", "Campus", fragmentView, R.drawable.icon_campus,n);
		n = addLink("http://studon.uni-erlangen.de", "StudOn", fragmentView, R.drawable.icon_studon, n);
		n = addLink("https://www.stellenwerk-erlangen-nuernberg.de/start.html",app.getResources().getString(R.string.job),fragmentView, R.drawable.icon_jobs,n);
		n = addLink("https://www.fau.eu/education/study-organisation/student-a-z/",app.getResources().getString(R.string.module_glossary),fragmentView, R.drawable.fau_abisz, n);
		n = addLink("https://www.fau.eu/education/advice-and-services/support-services/",app.getResources().getString(R.string.BERATUNG),fragmentView, R.drawable.icon_beratung_kontakt, n);
		n = addLink("https://www.fau.eu/education/international/from-abroad/important-information/first-steps/",app.getResources().getString(R.string.module_welcome),fragmentView, R.drawable.fau_welcome, n);
		n = addLink("http://www.studon.uni-erlangen.de/","Stuve",fragmentView, R.drawable.icon_stuve,n);
		// Toggle in case of uneven link number
		if ((n & 1) != 0)
			n = addLink(new View(app.context()), n);
		return fragmentView;
	}
	
	/**
	 * Positions 0–7 map to the four rows; any other value is not placed but still counted, so the
	 * chain keeps advancing.
	 */
	private int addLink(View view, int n) {
		final ViewGroup linkContainer = 
				n == 0 || n == 1 ? containerLinks0 :
				n == 2 || n == 3 ? containerLinks1 :
				n == 4 || n == 5 ? containerLinks2 :
				n == 6 || n == 7 ? containerLinks3 :
				null;
		if (linkContainer != null)
			linkContainer.addView(view);
		return n + 1;
	}
	
	/**
	 * Builds one tile inside a full-width weight-1 LinearLayout, so the two tiles in a row share
	 * its width. The same drawable serves as body image and title icon, and the label is fixed to
	 * "FAU".
	 */
	private int addLink(final String url, final String title, final ViewGroup fragmentView, int image, int n) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f);
		final ViewGroup container = new LinearLayout(app.context());
		params.setMargins(0, 0, 0, 0);
		container.setPadding(0, 0, 0, 0);
		container.setLayoutParams(params);
		View item = ((LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.template_preview_half,container,false);
		ImageView imageWall = item.findViewById(R.id.imageBody);
		ImageView imageIcon = item.findViewById(R.id.iconTitle);
		TextView textTitle = item.findViewById(R.id.textTitle);
		TextView textFaculty = item.findViewById(R.id.facText);
		textFaculty.setText("FAU");
		imageWall.setImageResource(image);
		imageIcon.setImageResource(image);
		textTitle.setText(title);
		container.addView(item);

		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Any exception while building or launching the Custom Tab falls back to the
				// in-app browser.
				try {

					CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
					builder.addDefaultShareMenuItem();
					builder.setToolbarColor(ContextCompat.getColor(getActivity(),R.color.f1));
					builder.setShowTitle(true);
					CustomTabsIntent intent = builder.build();
					intent.launchUrl(getActivity(), Uri.parse(url));

				} catch(Exception err) {
					// The address and title are stored in static Application fields before the
					// browser module's fragment is presented, so that path reads them from there.
					Application.url = url;
					Application.browserTitle = title;
					presentFragment(new ModuleBrowser().getFragment());
				}
			}
		});

		// Tiles take taps but never focus.
		container.setClickable(true);
		container.setFocusable(false);
		container.setFocusableInTouchMode(false);
		
		// Placement is delegated, so the caller gets the next free position.
		return addLink(container, n);
	}
}
