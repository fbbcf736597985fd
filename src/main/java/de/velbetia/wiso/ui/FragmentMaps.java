/*
 * Shows indoor building maps: the user picks a building from a popup menu, steps between floors
 * and searches rooms with autocomplete. Building data comes from moduleMaps.buildings as nested
 * Storage nodes with floors, rooms, names, map file names and pin coordinates. selectFloor
 * downloads the floor image through the module storage, injects its file URI into the floor.html
 * asset and loads that into a WebView; room pins are drawn by calling the page's showRoom
 * function. The chosen building index and floor are saved in onPause and restored in onAttach, and
 * showPin carries a room to show until the next page has finished loading.
 */
package de.velbetia.wiso.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import de.velbetia.wiso.Config;
import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.adapter.AdapterAutocomplete;
import de.velbetia.wiso.module.ModuleMaps;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

public class FragmentMaps extends Fragment {

    /**
     * Shared by all instances; set by getInstance or looked up again in onAttach after a system
     * re-creation.
     */
    private static ModuleMaps moduleMaps;
    private View anchor;
    private AutoCompleteTextView searchRoom;
    private Button btnOpenMap;
    private TextView txtFloor;
    private WebView webMap;
    private ImageButton btnNext;
    private ImageButton btnLast;
    /**
     * The floor.html template, read from the assets once and then reused for every floor.
     */
    private String html;
    /**
     * Room name waiting to be pinned once the next floor page has finished loading.
     */
    private String showPin;


    public static FragmentMaps getInstance(ModuleMaps moduleIn) {
        moduleMaps = moduleIn;
        return new FragmentMaps();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (moduleMaps == null) // recreated by the system without getInstance
            for (ContentModule m : app.getAllModules())
                if (m instanceof ModuleMaps)
                    moduleMaps = (ModuleMaps) m;

        ((ActivityMain) getActivity()).setActionBarTitle(getResources().getString(R.string.module_title_maps));

        // Restore the previously selected building and floor
        int currentBuildingIndex = (int) moduleMaps.data.get("currentBuilding").integer(-1);
        if (currentBuildingIndex != -1 && currentBuildingIndex < moduleMaps.buildings.size()) {

            currentBuilding = moduleMaps.buildings.get(currentBuildingIndex);
            // A missing stored floor falls back to the field's current value, -1 on a fresh
            // instance.
            currentFloor = (int) moduleMaps.data.get("currentFloor").integer(currentFloor);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_maps, container, false);

        // Needed so onCreateOptionsMenu adds the maps menu with its building picker.
        setHasOptionsMenu(true);

        anchor = rootView.findViewById(R.id.maps_anchor);
        btnNext = rootView.findViewById(R.id.maps_next);
        btnLast = rootView.findViewById(R.id.maps_last);
        btnOpenMap = rootView.findViewById(R.id.maps_open_menu);
        txtFloor = rootView.findViewById(R.id.maps_floor);
        webMap = rootView.findViewById(R.id.maps_mapimage);
        searchRoom = rootView.findViewById(R.id.maps_search);

        // Disable focus on load
        searchRoom.setFocusable(false);

        // Setup webview/webpage
        WebSettings webViewSettings = webMap.getSettings();
        // JavaScript must run for the page's showRoom function, and the page can reach WebViewJS
        // under the name "android".
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setSupportZoom(true);
        webViewSettings.setBuiltInZoomControls(true);
        webMap.addJavascriptInterface(new WebViewJS(), "android");
        webMap.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                // The delay runs on a separate thread so the UI thread is not blocked; post then
                // hides the indicator and places a pending pin on the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        // Wait 2.5s before hiding the loading indicator
                        try {
                            sleep(2500);
                        } catch (InterruptedException ignored) {
                            // nop
                        }

                        webMap.post(new Runnable() {
                            @Override
                            public void run() {
                                app.stopLoadingIndicator();

                                if (showPin != null) {
                                    selectRoom(showPin, currentFloor);
                                    // Clearing the field stops the same pin from being placed
                                    // again on a later page load.
                                    showPin = null;
                                }
                            }
                        });
                    }
                }.start();
            }
        });

        /* Restore previous selection */
        if (currentBuilding != null) {
            // With a building restored, the open button is hidden and search is enabled, just as
            // after a choice in the popup menu.
            btnOpenMap.setVisibility(View.GONE);
            searchRoom.setFocusable(true);
            searchRoom.setFocusableInTouchMode(true);
            setSearchAutocomplete(currentBuilding);
            setButtonActiveState();
            selectFloor(currentFloor);
        }

        // OnClickListener
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // selectFloor ignores a floor without a name or map, so at the top or bottom floor
                // currentFloor stays unchanged.
                selectFloor(currentFloor + 1);
                setButtonActiveState();
            }
        });

        btnLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFloor(currentFloor - 1);
                setButtonActiveState();
            }
        });

        btnOpenMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBuildingsPopupMenu();
            }
        });

        searchRoom.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_SEARCH) {
                    String searchText = textView.getText().toString();
                    // Autocomplete entries end in " f" plus the floor index, e.g. "R101 Lab f2"
                    // splits to ["R101 Lab", "2"] and gives floor 2; typed text without that
                    // suffix fails to parse.
                    String[] floorStr = searchText.split(" f");
                    // -100 marks that no floor was given, so the current floor is used.
                    int floor = -100;
                    try {
                        floor = Integer.parseInt(floorStr[floorStr.length - 1]);
                    } catch (Exception e) {
                        // nop
                    }

                    selectRoom(searchText, (floor != -100) ? floor : currentFloor);

                    app.hideKeyboard();

                    return true;
                }
                return false;
            }
        });

        searchRoom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    app.hideKeyboard();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // indexOf yields -1 when no building is selected, which onAttach reads back as no
        // selection.
        moduleMaps.data.set("currentBuilding", String.valueOf(moduleMaps.buildings.indexOf(currentBuilding)));
        moduleMaps.data.set("currentFloor", String.valueOf(currentFloor));

        moduleMaps.save();
    }

    /**
     * Menu item ids are building indices; unnamed buildings are skipped but still counted, so ids
     * stay aligned with the list.
     */
    public void showBuildingsPopupMenu() {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);

        int i = 0;
        for (Storage.Node building : moduleMaps.buildings) {
            String str;
            if ((str = building.get("name").string(null)) != null) {
                popupMenu.getMenu().add(0, i, 0, str);
            }
            i++;
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                int count = moduleMaps.buildings.size();
                final int id = item.getItemId();

                // The id is checked against the list size before selecting, so only ids that are
                // valid indices act.
                if (id < count) {
                    app.runInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            selectBuilding(id);
                            btnOpenMap.setVisibility(View.GONE);
                            searchRoom.setFocusable(true);
                            searchRoom.setFocusableInTouchMode(true);
                            setButtonActiveState();
                        }
                    });

                    return true;
                }

                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Reads a text asset as UTF-8 and joins its lines with no separator; any exception gives null.
     */
    private String loadHtmlFile(String filename) {
        String htmlFile = null;

        try {
            StringBuilder buf = new StringBuilder();
            InputStream inputStream = app.getAssets().open(filename);
            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String str;

            while ((str = in.readLine()) != null) {
                buf.append(str);
            }

            inputStream.close();
            htmlFile = buf.toString();

        } catch (Exception ignored) {
        }

        return htmlFile;
    }

    private Storage.Node currentBuilding = null;
    /**
     * -1 means no floor has been shown yet.
     */
    private int currentFloor = -1;

    /**
     * Builds entries in the form "name description fN" with N as the floor index, e.g. room "R101"
     * without description on floor 0 gives "R101  f0"; the search handler relies on this suffix.
     */
    private void setSearchAutocomplete(Storage.Node building) {
        Vector<String> rooms = new Vector<>();
        int floors = building.get("floor").length();

        for (int f = 0; f < floors; f++) {
            Storage.Node roomList = building.get("floor").get(f).get("room");
            int rCount = roomList.length();

            for (int r = 0; r < rCount; r++) {
                String name = roomList.get(r).get("name").string(null);

                if (name != null) {
                    String desc = roomList.get(r).get("description").string(null);
                    desc = (desc != null) ? desc : "";
                    rooms.add(name + " " + desc + " f" + String.valueOf(f));
                }
            }
        }

        AdapterAutocomplete adapter = new AdapterAutocomplete(getContext(), rooms);
        searchRoom.setAdapter(adapter);
    }

    /**
     * An index out of range clears the building; selectFloor(0) then fails inside its try block
     * and leaves the view unchanged.
     */
    private void selectBuilding(int index) {
        if (index < moduleMaps.buildings.size()) {
            this.currentBuilding = moduleMaps.buildings.get(index);
            searchRoom.setHint(this.currentBuilding.get("name").string(null));
            setSearchAutocomplete(this.currentBuilding);
        } else {
            this.currentBuilding = null;
        }
        selectFloor(0);
    }

    /**
     * A floor counts as present only when it is non-negative and has a map file name.
     */
    private boolean hasFloor(int floor) {
        if (this.currentBuilding == null) return false;
        if (floor < 0) return false;
        return (this.currentBuilding.get("floor").get(floor).get("map").string(null) != null);
    }

    public void selectFloor(int floor) {
        this.selectFloor(floor, null);
    }

    /**
     * currentFloor changes as soon as the floor has a name and map, before the download finishes;
     * any exception, such as a missing building, leaves both values null and the method returns.
     */
    public void selectFloor(int floor, String roomToSelect) {
        String name = null;
        String mapFile = null;

        try {
            Storage.Node floorNode = currentBuilding.get("floor").get(floor);
            name = floorNode.get("name").string(null);
            mapFile = floorNode.get("map").string(null);

            if (name != null && mapFile != null)
                currentFloor = floor;

        } catch (Exception ignored) {
            // No such floor
        }

        if (name == null || mapFile == null)
            return;

        String floorTitle = name;
        String url = "http://www.appdata.zuv.fau.de/api_wiso_maps/" + mapFile;
        // doFinally receives the downloaded file, or null, in which case nothing is shown.
        moduleMaps.storage.getFileAsync(url, new AsyncHandler() {
            @Override
            protected void doFinally(Object newfile, Object data) {
                if (newfile != null) {
                    final File file = (File) newfile;

                    if (html == null) {
                        html = loadHtmlFile("floor.html");
                    }

                    webMap.post(new Runnable() {
                        @Override
                        public void run() {
                            txtFloor.setText(floorTitle);
                            // The indicator started here is stopped by onPageFinished after its
                            // 2.5 s delay.
                            app.startLoadingIndicator("", app.string(R.string.loading), "", "", 10000, false, null);
                            // $$IMG$$ in the template is replaced with the local file URI of the
                            // floor image.
                            webMap.loadDataWithBaseURL(null, html.replace("$$IMG$$", file.toURI().toString()), "text/html", "UTF-8", null);

                            if (roomToSelect != null) {
                                // The room is pinned from onPageFinished, because showRoom can
                                // only run once the new page exists.
                                showPin = roomToSelect;
                            }
                        }
                    });
                }
            }
        }, Config.DEFAULT_TIMEOUT, true); // 5 Minutes
    }

    /**
     * A room matches when its name plus a space starts the search text plus a space, e.g. "R101"
     * matches "R101 Lab f2" but "R10" does not.
     */
    private void selectRoom(String name, int floor) {
        if (currentBuilding != null) {
            floor = (floor != -100) ? floor : currentFloor;

            Storage.Node floorNode = currentBuilding.get("floor").get(floor);
            Storage.Node roomList = floorNode.get("room");
            int rCount = roomList.length();

            for (int r = 0; r < rCount; r++) {
                Storage.Node room = roomList.get(r);

                String roomDataName = room.get("name").string(null);

                // The loop goes on after a match, so every matching room on the floor is handled.
                if (roomDataName != null && (name + " ").indexOf(roomDataName + " ") == 0) {
                    app.Log(room.getJSON());
                    // -1 means missing coordinates; such a room gets no pin.
                    int pinx = (int) room.get("x").integer(-1);
                    int piny = (int) room.get("y").integer(-1);

                    if (pinx != -1 && piny != -1) {
                        // On the shown floor the pin is drawn at once; otherwise that floor is
                        // loaded with the room as pending pin.
                        if (currentFloor == floor) {
                            // Escape the label for the JavaScript string literal
                            String jsName = name.replace("\\", "\\\\").replace("'", "\\'");
                            webMap.loadUrl("javascript:showRoom(" + pinx + "," + piny + ",'" + jsName + "')");
                        } else {
                            selectFloor(floor, name);
                            setButtonActiveState();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each arrow is enabled only when the neighbouring floor has a map.
     */
    private void setButtonActiveState() {
        if (btnNext != null) {
            btnNext.setEnabled(this.hasFloor(currentFloor + 1));
        }

        if (btnLast != null) {
            btnLast.setEnabled(this.hasFloor(currentFloor - 1));
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_maps, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            case R.id.action_menu:
                this.showBuildingsPopupMenu();
                return true;
            default:
                // Other items are reported as not handled.
                return false;
        }
    }

    private class WebViewJS {

        /**
         * Only methods annotated like this can be called from the page through the "android"
         * object.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void imageLoaded() {
            // No-op callback from the map page
        }

    }
}
