/*
 * Defines a content module with a half-size preview, a title from string resources and its own
 * fragment. The constructor sets eData to 3 and marks only the first of the six faculty slots with
 * 1. createPreview builds the preview tile from a shared template, with one icon for both body and
 * title. getFragment creates FragmentBeratung once and reuses it. The inner getGlossary task
 * fetches a JSON document and takes out its "glossar" array.
 */
package de.velbetia.wiso.module;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.ui.FragmentBeratung;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.ServiceHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModuleBeratung extends ContentModule {
    private FragmentBeratung fragment = null;
    private ListView list;
    private ProgressDialog pDialog;

    TextView tv = new TextView(app);
    View view=null;


    public ModuleBeratung() {
        previewSize = PreviewSize.HALF;
        title = app.getResources().getString(R.string.BERATUNG);
        this.eData=3;
        this.faculty[0]=1;
        this.faculty[1]=0;
        this.faculty[2]=0;
        this.faculty[3]=0;
        this.faculty[4]=0;
        this.faculty[5]=0;
    }

    @Override
    protected String moduleId() {
        return "glossary";
    }

    @Override
    protected View createPreview(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View preview = inflater.inflate(R.layout.template_preview_half, parent, false);

        ImageView imageBody = preview.findViewById(R.id.imageBody);
        ImageView iconTitle = preview.findViewById(R.id.iconTitle);
        TextView textTitle = preview.findViewById(R.id.textTitle);

        imageBody.setImageResource(R.drawable.icon_beratung_kontakt);
        iconTitle.setImageResource(R.drawable.icon_beratung_kontakt);
        textTitle.setText(app.getResources().getString(R.string.BERATUNG));
        return preview;
    }

    @Override
    public Fragment getFragment() {
        // Created on the first call and cached, so every later call returns the same fragment
        // bound to this module.
        if (fragment == null)
            fragment = FragmentBeratung.getInstance(this);
        return fragment;
    }

    private class getGlossary extends AsyncTask<Void, Void, Void> {

        /**
         * Stays null when the request returns nothing or the response is not JSON holding a
         * "glossar" array.
         */
        JSONArray array = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            ServiceHandler sh = new ServiceHandler();
            // A blocking network GET; it sits in doInBackground because AsyncTask runs that method
            // off the main thread, where Android refuses network access.
            String jsonstr = sh.makeServiceCall("https://www.university.example/api/glossary/?apikey=YOUR_API_KEY&cat=studium-a-z", ServiceHandler.GET);

            if (jsonstr != null) {
                try {
                    Log.d("Response: ", "> " + jsonstr);
                    JSONObject jsonObj = new JSONObject(jsonstr);
                    array = jsonObj.getJSONArray("glossar");
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("DebugTest", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
        }
    }
}
