package de.velbetia.wiso.utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ServiceHandler {

    public static final int GET = 1;

    /**
     * Fetches the url with a GET request.
     *
     * @param url
     * @param method GET
     * @return body of the response, or null on failure
     */
    public String makeServiceCall(String url, int method) {
        // A new client for each call. Its connections are shut down in finally, after the body has
        // been read.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpGet httpGet = new HttpGet(url);

            HttpResponse response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            // The body is returned whatever the HTTP status and is decoded as UTF-8. Any
            // exception, including a missing body, yields null.
            return EntityUtils.toString(entity, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
}
