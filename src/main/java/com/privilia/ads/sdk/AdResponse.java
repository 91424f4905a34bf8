/*
 * Wraps one ad's JSON reply. It reports whether the reply has a video, and for a named key it
 * sends a GET to each URL in that key's array. videoTrackReport fills the four macros and collects
 * the URLs on the calling thread, then hands them to one new thread that requests them in order.
 * send logs and swallows each failure, so one bad URL does not stop the rest.
 */
package com.privilia.ads.sdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad server's response for one ad.
 */
final class AdResponse {

    private final JSONObject json;

    AdResponse(String json) throws JSONException {
        // Throws JSONException on text that is not a JSON object, so a bad reply fails here rather
        // than at first use.
        this.json = new JSONObject(json);
    }

    boolean hasVideo() {
        // A missing key gives false, as the test with "{}" checks.
        return json.optBoolean("has_video");
    }

    /**
     * Sends an HTTP GET to each tracker URL under the key, off the calling thread.
     */
    void trackReport(String key) {
        videoTrackReport(key, null);
    }

    /**
     * As trackReport, after filling each URL's macros from the metadata; a null metadata leaves
     * the URLs as they stand.
     */
    void videoTrackReport(String key, VideoController.Metadata metadata) {
        // A missing key, or one whose value is not an array, sends nothing.
        JSONArray trackers = json.optJSONArray(key);
        if (trackers == null) {
            return;
        }
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < trackers.length(); i++) {
            String url = trackers.optString(i);
            if (metadata != null) {
                // With type 1, status 0, time 12.5 and duration 30.5, "t=__CURRENT_TIME__" becomes
                // "t=12.5", as the tracker test expects.
                url = url.replace("__TYPE__", String.valueOf(metadata.getType()))
                        .replace("__STATUS__", String.valueOf(metadata.getStatus()))
                        .replace("__CURRENT_TIME__", String.valueOf(metadata.getCurrentTime()))
                        .replace("__DURATION__", String.valueOf(metadata.getDuration()));
            }
            urls.add(url);
        }
        // The URL strings are built before the thread starts, so later changes to the metadata do
        // not reach these requests.
        new Thread(() -> {
            for (String url : urls) {
                send(url);
            }
        }).start();
    }

    private static void send(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Reading the response code is what makes the request go out; the body is never
                // read.
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // "not a url" throws MalformedURLException here; it is only logged, and the next URL
            // is still tried.
            Logging.w("AdResponse", e);
        }
    }

}
