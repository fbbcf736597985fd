/*
 * Builds the faculty's social-media page as link tiles, two per row across three row containers.
 * Each tile opens its address in a Custom Tab and falls back to the browser module's fragment if
 * that throws. A running count n is passed through each addLink call; the view-placing overload
 * puts position n into row n / 2. Four faculty tiles are added, giving n = 4, and an odd count
 * would be padded with an empty View.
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
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.module.ModuleBrowser;
import de.velbetia.wiso.utils.Fragment;

public class FragmentSocialMediaWiWi extends Fragment {
	
    private Storage.Entity data = null;

    /**
     * Only three rows are looked up here, so this layout can hold at most six positions.
     */
    private ViewGroup containerLinks0;
    private ViewGroup containerLinks1;
    private ViewGroup containerLinks2;
    
    @Override
    public void onAttach(Context context) {
    	// The global entity is read before super.onAttach; the cast assumes the hosting activity
    	// is an ActivityMain.
    	data = app.global();
		((ActivityMain)getActivity()).setActionBarTitle(getResources().getString(R.string.social_media));
    	super.onAttach(context);
    }

	public View onCreateView(final LayoutInflater inflater,final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final ViewGroup fragmentView = (ViewGroup)inflater.inflate(R.layout.fragment_socialmedia, container, false);

		// Clear Container for redraw
		if (containerLinks0 != null) {
			// Empties the containers of the previous layout before the fields switch to the new
			// layout's containers.
			containerLinks0.removeAllViews();
			containerLinks1.removeAllViews();
			containerLinks2.removeAllViews();
		}
		containerLinks0 = fragmentView.findViewById(R.id.container_links0);
		containerLinks0.removeAllViews();
		containerLinks1 = fragmentView.findViewById(R.id.container_links1);
		containerLinks1.removeAllViews();
		containerLinks2 = fragmentView.findViewById(R.id.container_links2);
		containerLinks2.removeAllViews();
		// The faculty value is only written to the log; it does not change which tiles are shown.
		String stringFac = data.get("faculty").string(null);
		app.Log("DebugLine:    " + stringFac);
		// Each call returns the next position: 0 → 1 → 2 → 3 → 4 over these four tiles.
		int n = addLink("https://www.facebook.com/fau.fachbereich.wirtschaftswissenschaften", app.string(R.string.facebook), fragmentView, R.drawable.wiwi_icon_facebook, 0, "WISO");
		n = addLink("https://twitter.com/FAUWiSo",app.string(R.string.twitter),fragmentView, R.drawable.wiw_icon_twitter,n, "WISO");
		n = addLink("https://www.youtube.com/channel/UCOyxnTxvvpOrSfh-by8xr0Q",app.string(R.string.youtube),fragmentView, R.drawable.icon_video, n, "WISO");
		n = addLink("https://www.instagram.com/wiso_nuernberg",app.string(R.string.instagram),fragmentView, R.drawable.wiwi_icon_instagram,n, "WISO");


		app.getSharedPreferences("shared", Context.MODE_PRIVATE).edit();

		// Toggle in case of uneven link number
		if ((n & 1) != 0)
			addLink(new View(app.context()), n);

		return fragmentView;
	}

	/**
	 * Positions 0–5 go to the three rows; 6 and above are not placed but still counted, so the
	 * return value always moves on by one.
	 */
	private int addLink(View view, int n) {
		final ViewGroup linkContainer = 
				n == 0 || n == 1 ? containerLinks0 :
				n == 2 || n == 3 ? containerLinks1 :
				n == 4 || n == 5 ? containerLinks2 :
				null;
		if (linkContainer != null)
			linkContainer.addView(view);
		return n + 1;
	}
	
	/**
	 * One tile: a full-width weight-1 LinearLayout wrapping an inflated preview. Two tiles in a
	 * row split its width, the drawable doubles as body image and title icon, and facText is the
	 * small label.
	 */
	private int addLink(final String url, final String title, final ViewGroup fragmentView, int image, int n, String facText) {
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
	imageWall.setImageResource(image);
	imageIcon.setImageResource(image);
	textTitle.setText(title);
	textFaculty.setText(facText);
	container.addView(item);
		container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Any exception from building or launching the Custom Tab diverts to the
						// in-app browser, which is handed the address and title through static
						// Application fields.
						try {
							CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
							builder.addDefaultShareMenuItem();
							builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.f1));
							builder.setShowTitle(true);
							CustomTabsIntent intent = builder.build();
							intent.launchUrl(getActivity(), Uri.parse(url));
						} catch (Exception err) {
							Application.url = url;
							Application.browserTitle = title;
							presentFragment(new ModuleBrowser().getFragment());
						}
					}
				});
		// The wrapper is clickable but kept out of focus, including touch focus.
		container.setClickable(true);
		container.setFocusable(false);
		container.setFocusableInTouchMode(false);

		// Placement and counting are delegated, so callers get the next free position.
		return addLink(container, n);
	}
}
