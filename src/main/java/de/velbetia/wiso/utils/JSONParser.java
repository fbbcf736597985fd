/*
 * Runnable that fetches the glossary feed over HTTP, parses it, and stores the resulting JSON
 * object in the shared static field object.
 */
package de.velbetia.wiso.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class JSONParser implements Runnable {
	public static JSONObject object = new JSONObject();
	
	
	@Override
	public void run() {
		String readUrl = "https://www.university.example/api/glossary/?apikey=YOUR_API_KEY&cat=studium-a-z";

		   DefaultHttpClient httpClient = new DefaultHttpClient();
		   try {
		     // object is cleared before the request, so if the request or parsing fails it stays
		     // null rather than holding the earlier result.
		     if(object != null) {
		       object = null;
		     }

		     HttpGet httpGet = new HttpGet(readUrl);
		     
		     HttpResponse response = httpClient.execute(httpGet);
		     HttpEntity entity = response.getEntity();
		     InputStream is = entity.getContent();
		     BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		     // Only the first line of the body is parsed, so an object spread over several lines
		     // fails to parse.
		     String data = reader.readLine();
		     object = new JSONObject(data);
		     
		   } catch(Exception e) {
		     e.printStackTrace();
		   } finally {
		     httpClient.getConnectionManager().shutdown();
		   }
	}
}
