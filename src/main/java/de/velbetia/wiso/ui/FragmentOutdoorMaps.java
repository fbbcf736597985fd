/*
 * Shows a map that starts on a fixed point, lets the user search rooms through UnivisProvider, and
 * moves the camera to the result the user picks. The fragment holds no map of its own. The
 * GoogleMap, the navigation button and three text views live in the static ModuleOutdoorMaps, so
 * onCreateView has to run before onMapReady and before the menu handlers, because those read the
 * module. The search button runs the query on a TimeoutAsyncTask, turns each room into a MapItem
 * with prepared MarkerOptions, and posts the list back to the dialog's ListView on the UI thread.
 * Picking a row moves the camera, adds the marker, fills the text views and sets the navigation
 * button to open an external maps intent.
 */
package de.velbetia.wiso.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.velbetia.wiso.Config;
import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.adapter.MapItemAdapter;
import de.velbetia.wiso.module.ModuleOutdoorMaps;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.MapItem;
import de.velbetia.wiso.utils.TimeoutAsyncTask;
import de.velbetia.wiso.utils.UnivisProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FragmentOutdoorMaps extends Fragment implements OnMapReadyCallback {
	
	/**
	 * Static, so it outlives any single instance. It is set by getInstance or, if still null,
	 * looked up in onCreateView; every other method reads it without a null check.
	 */
	private static ModuleOutdoorMaps moduleOutdoorMaps;
	public MapView mapview;
	/**
	 * Starting camera target: onMapReady jumps here at zoom 15 and then animates out to zoom 11.
	 */
	public final LatLng ERLANGEN = new LatLng(49.520486, 11.052463);

	/**
	 * Stores the module in the static field before building the fragment. A fragment created
	 * without this factory relies on the lookup in onCreateView instead.
	 */
	public static FragmentOutdoorMaps getInstance(ModuleOutdoorMaps mom) {
		moduleOutdoorMaps = mom;
		return new FragmentOutdoorMaps();
	}

	@Override
	public void onAttach(Context context) {
		((ActivityMain) getActivity()).setActionBarTitle(getResources().getString(R.string.module_title_outdoor_maps));
		super.onAttach(context);
	}

	/**
	 * Needs onMapReady to have stored the map in the module first.
	 */
	public void setMarker(MarkerOptions markerOptions) {
		moduleOutdoorMaps.map.addMarker(markerOptions);
	}

	/**
	 * GoogleMap.clear removes every marker and overlay on the map, not only those from the last
	 * search; it is called before each new result list is shown.
	 */
	public void clearMarkers() {
		moduleOutdoorMaps.map.clear();
	}

	/**
	 * Shows a one-time hint dialog. The "isFirstRunMaps" flag in the private "PREFERENCE" file
	 * defaults to true, so the first call shows the dialog. The flag is written false straight
	 * after show(), without waiting for the user to press the button.
	 */
	public void checkFirstRun() {
		boolean isFirstRun;
		isFirstRun = app
				.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE)
				.getBoolean("isFirstRunMaps", true);

		if (isFirstRun) {

			// The dialog is built on the module's context; the empty positive handler only lets
			// the button close it.
			new AlertDialog.Builder(moduleOutdoorMaps.context())
					.setMessage(app.getResources().getString(R.string.outdoor_maps_alert))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).setIcon(R.drawable.icon_maps).show();
			app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit()
					.putBoolean("isFirstRunMaps", false).apply();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// When getInstance was not used, the module is taken from the app's module list; if
		// several ModuleOutdoorMaps exist, the last one in the list wins.
		if (moduleOutdoorMaps == null)
			for (ContentModule m : app.getAllModules())
				if (m instanceof ModuleOutdoorMaps)
					moduleOutdoorMaps = (ModuleOutdoorMaps) m;
		seteTitle(title);
		/**
		 * inflate Layout
		 */
		View rootView = inflater
				.inflate(R.layout.module_outdoor_maps, container, false);
		// MapView lifecycle calls are forwarded by hand: onCreate here, onResume just before
		// returning, onDestroy in onDestroyView. getMapAsync later delivers onMapReady to this
		// fragment.
		mapview = rootView.findViewById(R.id.map);
		mapview.onCreate(savedInstanceState);
		mapview.getMapAsync(this);
		// These views are stored in the shared module so the list click handler can fill them in
		// later.
		moduleOutdoorMaps.navButton = rootView.findViewById(R.id.bt_abc);
		moduleOutdoorMaps.textShortName = rootView.findViewById(R.id.maps_title);
		moduleOutdoorMaps.textAddress = rootView.findViewById(R.id.maps_2);
		moduleOutdoorMaps.textName = rootView.findViewById(R.id.maps_3);
		mapview.onResume();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the mapview.onCreate call in onCreateView.
		mapview.onDestroy();
		super.onDestroyView();
	}

	/**
	 * Function called when map is ready
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {

		// Stored first, so every later method, including the search dialog handlers, uses this map
		// instance.
		moduleOutdoorMaps.map = googleMap;
		// Manipulates the map once available.

		/**
		 * Disable zoom controls, map toolbar and location button
		 */
		try {
			// Any exception from disabling the controls is swallowed so the rest of the setup
			// still runs.
			moduleOutdoorMaps.map.getUiSettings().setZoomControlsEnabled(false);
			moduleOutdoorMaps.map.getUiSettings().setMapToolbarEnabled(false);
			moduleOutdoorMaps.map.getUiSettings().setMyLocationButtonEnabled(
					false);
		} catch (Exception e) {
		}

		/**
		 * Only set up the map if it is available
		 */

		if (moduleOutdoorMaps.map != null) {

			/**
			 * Set default style
			 */
			moduleOutdoorMaps.map
					.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			// The options menu, and with it the search dialog, is only enabled once a map exists,
			// because the dialog's handlers draw on the map.
			setHasOptionsMenu(true);

			/*
			 * Initialize map
			 */
			MapsInitializer.initialize(app.getApplicationContext());

			/*
			 * Check permission
			 */
			if (ActivityCompat.checkSelfPermission(moduleOutdoorMaps.context(),
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat.checkSelfPermission(
							this.getContext(),
							Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				// Requested only when neither fine nor coarse location is granted. The answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(
						this.getActivity(),
						new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION },
						1234);

			} else {

				// The my-location layer is turned on at once when at least one of the two location
				// permissions is already held.
				moduleOutdoorMaps.map.setMyLocationEnabled(true);
			}

			// Jumps to ERLANGEN at zoom 15, then animates out to zoom 11 over 2000 ms.
			CameraUpdate center = CameraUpdateFactory.newLatLngZoom(ERLANGEN,
					15);
			moduleOutdoorMaps.map.moveCamera(center);
			moduleOutdoorMaps.map.animateCamera(CameraUpdateFactory.zoomTo(11),
					2000, null);
		}

		try {
			// Wrapped so that a failure while showing the first-run dialog does not break map
			// setup.
			checkFirstRun();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Checks the permissions again instead of reading grantResults or requestCode. It returns
		// only when neither location permission is granted.
		if (ActivityCompat.checkSelfPermission(this.getContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(this.getContext(),
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		moduleOutdoorMaps.map.setMyLocationEnabled(true);
	}

	/**
	 * function called to create option menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		inflater.inflate(R.menu.menu_outdoormaps, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Function called when search button is clicked in option menu
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		/**
		 * Create a new list
		 */
		final List<MapItem> dialogMapItemList = new ArrayList<MapItem>();

		// dialogMapItemList is shared by the search callback, which refills it, and the row click
		// listener, which reads it by position. Both therefore see the same list for one dialog.
		if (item.getItemId() == R.id.action_menu) {

			/**
			 * Search dialog with input box and result list
			 */
			final Dialog dialog = new Dialog(moduleOutdoorMaps.context());
			// A new dialog and list are built on every press of the menu item, so results from
			// earlier searches are not kept.
			dialog.setContentView(R.layout.outdoormaps_dialog);
			dialog.setTitle(app.string(R.string.outdoor_maps_search));

			final ListView listview = dialog.findViewById(R.id.mapList);
			Button searchButton = dialog.findViewById(R.id.suche);
			/**
			 * if clicked over the search button
			 */
			searchButton.setOnClickListener(new View.OnClickListener() {
				/**
				 * Replaces umlauts in the search string
				 */
				public void onClick(View v) {
					final List<MapItem> found = new ArrayList<MapItem>();
					// Umlauts are spelled out before encoding; for example, "Büro" becomes
					// "Buero".
					final String strSearch = ((EditText)dialog.findViewById(R.id.autoBox)).getText().toString()
							.replaceAll("ü", "ue")
							.replaceAll("ö", "oe")
							.replaceAll("ä", "ae")
							.replaceAll("ß", "ss");
					System.out.println("suchstring + "+strSearch);
					// The query runs off the UI thread with Config.DEFAULT_TIMEOUT. Any exception
					// inside the outer try, such as a missing field, ends in the "check your
					// input" toast.
					new TimeoutAsyncTask() {
						@Override
						protected Void doInBackground(Void... params) {
                            try {
                                String strEnc = null;
                                try {
                                    // Percent-encodes the query for a URL; a space, for example,
                                    // becomes "+".
                                    strEnc = URLEncoder.encode(strSearch, "UTF-8");
                                    UnivisProvider.searchRoom(strEnc, null);
                                    Log.d("TEST", strSearch);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // vectorRoom holds one Storage.Entity per room found.
                                UnivisProvider.Univis univis = UnivisProvider.searchRoom(strEnc,
                                        null);
                                /**
                                 * if nonexistent item is searched.
                                 */
                                if (univis.vectorRoom.isEmpty()) {
                                    app.toast("Deine Suche ergab keine Treffer");
                                }
                                /**
                                 * for each item in search result
                                 */
                                for (Storage.Entity room : univis.vectorRoom) {
                                    // -1000000 marks a missing coordinate. It is also the default
                                    // passed to number() below and is tested by the navigation
                                    // button handler.
                                    double latitude = -1000000;
                                    double longitude = -1000000;
                                    String id = room.get("id").string(null);
                                    String name = room.get("name").string(null);
                                    String shortName = room.get("short").string(null);
                                    String descr = room.get("description").string(null);
                                    String orgname = room.get("orgname").string(null);
                                    String address = room.get("address").string(null);
                                    latitude = room.get("north").number(-1000000);
                                    longitude = room.get("east").number(-1000000);

                                    /**
                                     * if return values are invalid
                                     */

                                    if (id == null || shortName == null
                                            || orgname == null
                                            || address == null) {
                                        // Rooms lacking an id, short name, org name or address are
                                        // dropped. Name, description and coordinates may be
                                        // missing, so a room without "north" keeps the marker
                                        // value as its latitude.
                                        continue;
                                    }
                                    /**
                                     * add items in search result
                                     */
                                    MapItem mapItem = new MapItem();
                                    mapItem.ID = id;
                                    // The fields are filled crosswise: name takes the room's
                                    // "short" value and shortName its "name" value. The marker
                                    // title and the text views read them in that arrangement.
                                    mapItem.name = shortName;
                                    mapItem.shortName = name;
                                    mapItem.description = descr;
                                    mapItem.address = address;
                                    mapItem.x = latitude;
                                    mapItem.y = longitude;
                                    // The marker is prepared now but only added to the map when
                                    // the user picks this row.
                                    MarkerOptions markerOptions = new MarkerOptions();
                                    LatLng position = new LatLng(mapItem.x,
                                            mapItem.y);
                                    markerOptions.position(position);
                                    markerOptions.title(mapItem.shortName);
                                    markerOptions.snippet(mapItem.address);
                                    mapItem.marker = markerOptions;

                                    found.add(mapItem);

                                }
                                // View changes must happen on the main thread, so clearing the
                                // map, swapping the list and setting the adapter are posted to the
                                // ListView.
                                listview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The map is cleared before the new list is shown, so only
                                        // markers of rows picked afterwards appear.
                                        clearMarkers();
                                        dialogMapItemList.clear();
                                        dialogMapItemList.addAll(found);
                                        for (MapItem e : dialogMapItemList) {
                                        }

                                        /**
                                         * Create the adapter to convert the
                                         * array to views
                                         */
                                        MapItemAdapter adapter = new MapItemAdapter(
                                                moduleOutdoorMaps.context(),
                                                dialogMapItemList);

                                        // Each search gets a new adapter over the shared list, so
                                        // row positions match dialogMapItemList indexes.
                                        listview.setAdapter(adapter);

                                    }
                                });
                            } catch (Exception ex)
                            {

                                app.toast("Bitte überprüfe deine Eingabe.");
                            }

							return null;
						}

					}.execute(Config.DEFAULT_TIMEOUT, null);

				}

			});

			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				/**
				 * Map settings
				 */
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {

					// Guards against an empty list; position indexes dialogMapItemList, which
					// backs the adapter.
					if (dialogMapItemList.size() != 0) {
						final MapItem mapItem = dialogMapItemList.get(position);
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(
								mapItem.x, mapItem.y), 15);
						moduleOutdoorMaps.map.moveCamera(cameraUpdate);
						moduleOutdoorMaps.map.addMarker(mapItem.marker).showInfoWindow();
						moduleOutdoorMaps.navButton.setVisibility(View.VISIBLE);
						moduleOutdoorMaps.navButton
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
                                        Uri gmmIntentUri;
                                        Intent mapIntent;
										// With a real latitude, the geo URI asks for
										// "lat,lng(label)" using the short name. With the marker
										// value, it falls back to searching the address text.
										// setPackage sends both to the maps app package.
										if (mapItem.x != -1000000) {

                                                gmmIntentUri = Uri
                                                        .parse("geo:0,0?q="
                                                                + mapItem.x
                                                                + ","
                                                                + mapItem.y
                                                                + "("
                                                                + mapItem.name + ")");
                                                mapIntent = new Intent(
                                                        Intent.ACTION_VIEW,
                                                        gmmIntentUri);
                                                mapIntent
                                                        .setPackage("com.google.android.apps.maps");
                                                startActivity(mapIntent);

                                        } else {

                                            gmmIntentUri = Uri
                                                    .parse("geo:0,0?q="
                                                            + mapItem.address);
                                            mapIntent = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    gmmIntentUri);
                                            mapIntent
                                                    .setPackage("com.google.android.apps.maps");
                                            startActivity(mapIntent);

                                        }

									}

								});

						// After the camera jumps to zoom 15 above, it animates in to zoom 18 over
						// 2000 ms.
						moduleOutdoorMaps.map.animateCamera(
								CameraUpdateFactory.zoomTo(18), 2000, null);

						moduleOutdoorMaps.textShortName.setText(mapItem.shortName);
						moduleOutdoorMaps.textAddress.setText(mapItem.address);
						moduleOutdoorMaps.textName.setText(mapItem.name);
						// Converts 100 dp to pixels, rounded: a density of 2.0 gives 200.5, and
						// the cast yields 200.
						int dp = (int) (100 * app.getApplicationContext()
								.getResources().getDisplayMetrics().density + 0.5f);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 0, 0, dp);

						// The MapView's layout params are replaced by WRAP_CONTENT ones with this
						// bottom margin.
						mapview.setLayoutParams(lp);

					}
					// Runs for any row click, used or not, and the dialog always closes
					// afterwards.
					mapview.onResume();
					dialog.dismiss();
				}

			});

			dialog.show();

			// Returning true consumes the search item; any other item returns false so other
			// handlers can take it.
			return true;
		} else {
			return false;
		}

	}

}
