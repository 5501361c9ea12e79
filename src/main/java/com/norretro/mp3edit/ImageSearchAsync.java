package com.norretro.mp3edit;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Asks the image search service for the query and hands the links it finds, in order, to the
 * listener set when the search ends.
 */
public class ImageSearchAsync extends AsyncTask<String, Void, Queue<String>> {
    /**
     * Address of the image search service; by default the stand-in on this machine (see README).
     */
    static String address = "http://localhost:8765/search";

    private SearchResultListener listener;
    /**
     * The HTTP status of a refused search, or 0 for any other failure.
     */
    private int errorCode = 0;

    @Override
    protected Queue<String> doInBackground(String... query) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address + "?q="
                    + URLEncoder.encode(query[0], "UTF-8")).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = connection.getResponseCode();
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            in.close();
            JSONArray items = new JSONObject(body.toString("UTF-8")).getJSONArray("items");
            Queue<String> links = new LinkedList<>();
            for (int i = 0; i < items.length(); i++)
                links.add(items.getJSONObject(i).getString("link"));
            return links;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Queue<String> links) {
        if (listener == null)
            return;
        if (links == null)
            listener.OnSearchError(errorCode);
        else
            listener.OnSearchEnd(links);
    }

    public void SetOnSearchResultListener(SearchResultListener listener) {
        this.listener = listener;
    }

    public void ClearListener() {
        listener = null;
    }

    public interface SearchResultListener {
        void OnSearchError(int errorCode);

        void OnSearchEnd(Queue<String> links);
    }
}
