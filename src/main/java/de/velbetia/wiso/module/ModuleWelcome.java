/*
 * Defines the welcome tile and loads its entries. The constructor sets a half-size preview, the
 * title, eData and the faculty flags. createPreview fills the half template with the welcome
 * image, and getFragment builds the screen once. GetGlossary fetches the welcome JSON in the
 * background, then on the main thread copies titles and descriptions into the static lists that
 * ContentModule shares.
 */
package de.velbetia.wiso.module;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velbetia.wiso.Application;
import de.velbetia.wiso.R;
import de.velbetia.wiso.ui.FragmentWelcome;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.GlossaryItem;
import de.velbetia.wiso.utils.ServiceHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ModuleWelcome extends ContentModule {
    private FragmentWelcome fragment = null;

    public ModuleWelcome() {
        previewSize = PreviewSize.HALF;
        title = app.getResources().getString(R.string.module_welcome);
        this.eData=2;
        // Entry 0 is the only one of faculty entries 0 to 5 set to 1.
        this.faculty[0]=1;
        this.faculty[1]=0;
        this.faculty[2]=0;
        this.faculty[3]=0;
        this.faculty[4]=0;
        this.faculty[5]=0;
    }

    @Override
    protected String moduleId() {
        return "welcome";
    }

    @Override
    protected View createPreview(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View preview = inflater.inflate(R.layout.template_preview_half, parent, false);

        ImageView imageBody = preview.findViewById(R.id.imageBody);
        ImageView iconTitle = preview.findViewById(R.id.iconTitle);
        TextView textTitle = preview.findViewById(R.id.textTitle);

        imageBody.setImageResource(R.drawable.fau_welcome);
        iconTitle.setImageResource(R.drawable.fau_welcome);
        textTitle.setText(app.getResources().getString(R.string.module_welcome));
        return preview;
    }

    @Override
    public Fragment getFragment() {
        if (fragment == null)
            fragment = FragmentWelcome.getInstance(this);
        return fragment;
    }

    /**
     * Loads the welcome entries, sorted by letter and title, into welcomeList and descWelcomeList.
     */
    public static class GetGlossary extends AsyncTask<Void, Void, Void> {

        /**
         * Filled only in doInBackground and read in onPostExecute, which runs after doInBackground
         * has returned.
         */
        List<GlossaryItem> wordBook = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... arg0) {
            Application app = Application.getInstance();
            ServiceHandler sh = new ServiceHandler();
            // The URL is the API base followed by the welcome path, both taken from string
            // resources. ServiceHandler returns null when the request fails.
            String jsonstr = sh.makeServiceCall(app.getResources().getString(R.string.API) + app.getResources().getString(R.string.URL_WELCOME), ServiceHandler.GET);

            if (jsonstr != null) {
                try {
                    // Expects an object whose "glossar" array holds items with "title", "desc" and
                    // "letter"; a missing key throws JSONException.
                    JSONArray array = new JSONObject(jsonstr).getJSONArray("glossar");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject uniObject = array.getJSONObject(i);
                        GlossaryItem word = new GlossaryItem();
                        word.title = uniObject.getString("title");
                        word.description = uniObject.getString("desc");
                        word.letter = uniObject.getString("letter");
                        wordBook.add(word);
                    }
                    // Sorts by GlossaryItem's own ordering, so the items must be Comparable.
                    Collections.sort(wordBook);
                } catch (final JSONException e) {
                    e.printStackTrace();
                    // A parse error partway through leaves the earlier items in the list, so the
                    // list is emptied to drop the whole response.
                    wordBook.clear();
                }
            } else {
                Log.e("DebugTest", "Couldn't get any data from the url");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // An empty list means a failed request, a bad response or an empty array. In each case
            // the lists from an earlier load are kept as they were.
            if (wordBook.isEmpty())
                return;

            // Both static lists are cleared and refilled together, so index i of welcomeList and
            // of descWelcomeList belongs to the same entry, in sorted order.
            ContentModule.welcomeList.clear();
            ContentModule.descWelcomeList.clear();
            for (GlossaryItem word : wordBook) {
                ContentModule.welcomeList.add(word.getTitle());
                ContentModule.descWelcomeList.add(word.getDescription());
            }
        }
    }
}
