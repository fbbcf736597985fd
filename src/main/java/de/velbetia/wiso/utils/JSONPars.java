/*
 * Downloads text over HTTP and turns it into JSON. getJSONFromUrlObject reads the whole response
 * body with the Apache client and returns it as one string. The two getJSONFromUrl variants fetch
 * through ServiceHandler and parse the text as a JSONArray. parse maps a JSON array string to
 * NewsItem objects. Each of the three network methods reports failure by returning null rather
 * than throwing.
 */
package de.velbetia.wiso.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class JSONPars  {

    static InputStream is = null;
    static JSONObject jObj = null;
    static JSONArray jArr = null;
    static String json = "";
    static String dataUrl = "dev.appvendor.example/broadcasters.json";

    public JSONPars() {

    }

    public String getJSONFromUrlObject(String url) {

        StringBuilder feedStringBuilder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);

        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only status 200 yields a body; any other status logs and returns null without
            // reading the entity.
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();

                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        content));
                String line;
                // readLine strips line breaks, so lines are joined without separators; a body of
                // "[1," and "2]" on two lines becomes "[1,2]".
                while ((line = reader.readLine()) != null) {
                    feedStringBuilder.append(line);
                }

                content.close();
            } else {
                Log.d("JSON", "Failed to download file");
                return null;
            }
        } catch (Exception e) {
            Log.d("readJSONFeed", String.valueOf(e));
            return null;
        } finally {
            // Runs on success and on every failure path, shutting down the client's connections
            // after each call.
            client.getConnectionManager().shutdown();
        }

        return feedStringBuilder.toString();

    }

    /**
     * Fetches the url and parses the response as a JSON array.
     *
     * @param url
     * @return JSON array, or null on failure
     */
    public JSONArray getJSONFromUrl_onlyvalues(String url) {

        // Stays null if the service returns nothing or the text is not a JSON array, and the
        // caller then receives null.
        JSONArray jArray = null;
        try {

            ServiceHandler sh = new ServiceHandler();
            String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);
            if (jsonStr != null) {
                try {
                    Log.d("Response: ", "> " + jsonStr);
                    // An object response, such as text starting with "{", throws JSONException
                    // here and leaves the result null.
                    jArray = new JSONArray(jsonStr);

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            } else {
                Log.e("DebugTest", "Couldn't get any data from the url");
            }

        } catch (Exception e) {
        }

        return jArray;


    }


    /**
     * Same steps as getJSONFromUrl_onlyvalues; only the message logged when no data arrives
     * differs.
     */
    public JSONArray getJSONFromUrl(String url) {

        JSONArray jArray = null;
        try {

            ServiceHandler sh = new ServiceHandler();

            String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);
            if (jsonStr != null) {
                try {
                    Log.d("Response: ", "> " + jsonStr);
                    jArray = new JSONArray(jsonStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("DebugTest", "Keine Daten von URL");
            }
        } catch (Exception e) {

        }
        return jArray;
    }

    /**
     * Unlike the network methods, this throws on bad input. A non-array string, or any entry
     * missing one of the read keys, aborts the whole list.
     */
    public static List<NewsItem> parse(String jsonStr) throws
            XmlPullParserException, IOException, ParseException, JSONException {
        List<NewsItem> items = new ArrayList<NewsItem>();

        JSONArray jArray = new JSONArray(jsonStr);

        // Items keep the array's order, one NewsItem per element.
        for (int i = 0; jArray.length() > i; i++) {

            JSONObject o = jArray.getJSONObject(i);

            NewsItem item = new NewsItem();

            //item auslesen
            String title = o.getString("title");
            String desc = o.getString("desc");
            String image = o.getString("image");
            String thumbnail = o.getString("thumbnail");
            // Every key read here, sourceTitle included, must exist or getString throws.
            String sourceTitle = o.getString("sourceTitle");
            String detailTitle = o.getString("detailTitle");
            // getInt also accepts numeric strings such as "3", because org.json coerces them.
            int faculty = o.getInt("faculty");
            int source = o.getInt("source");

            item.setTitle(title);
            item.setDetailTitle(detailTitle);
            item.setDescription(desc);
            item.setImage(image);
            item.setThumbnail(thumbnail);
            item.setFaculty(faculty);
            item.setSource(source);

            items.add(item);
        }

        return items;
    }


}
