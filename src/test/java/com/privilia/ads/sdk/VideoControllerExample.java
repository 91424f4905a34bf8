/*
 * Runs the SDK end to end in a Robolectric activity. It builds an ad reply whose three tracker
 * URLs carry the four macros and puts a controller on a WebView. It then issues play, mute and
 * pause, printing the script each one loads, and plays the page's side by calling the bridge
 * object directly. After draining the main looper so the posted listener events print, it prints
 * the controller's state. It then waits so the tracker threads can reach the server named by the
 * tracker property.
 */
package com.privilia.ads.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's example: the host app's part and the ad page's part, run under Robolectric. Start the
 * tracker stand-in (stubs/TrackerServer.java), then: mvn -q test -Dtest=VideoControllerExample
 */
@RunWith(RobolectricTestRunner.class)
public class VideoControllerExample {

    @Test
    public void run() throws Exception {
        // Pass -Dtracker to send the tracker requests elsewhere; the default port matches
        // TrackerServer's default.
        String base = System.getProperty("tracker", "http://localhost:8089");
        // Each tracker URL carries these placeholders, so the printed request shows the values
        // that were filled in when that tracker fired.
        String macros = "?type=__TYPE__&status=__STATUS__&time=__CURRENT_TIME__&duration=__DURATION__";
        AdResponse response = new AdResponse("{\"has_video\":true,"
                + "\"video_play_begin_trackers\":[\"" + base + "/begin" + macros + "\"],"
                + "\"video_play_ended_trackers\":[\"" + base + "/ended" + macros + "\"],"
                + "\"video_play_break_trackers\":[\"" + base + "/break" + macros + "\"]}");

        // The host app shows the ad's WebView; the SDK puts a controller on it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        VideoController controller = new VideoController(webView);
        controller.init(response);
        // Each event reaches the listener as one printed line, such as "listener: start".
        controller.setAdVideoListener(new RecordingListener(event -> System.out.println("listener: " + event)));

        controller.play();
        // Robolectric records the last URL loaded into the WebView, which shows the JavaScript the
        // command sent.
        System.out.println("play():  " + shadowOf(webView).getLastLoadedUrl());
        controller.mute(true);
        System.out.println("mute():  " + shadowOf(webView).getLastLoadedUrl());
        controller.pause();
        System.out.println("pause(): " + shadowOf(webView).getLastLoadedUrl());

        // The ad page's script reports its video's events through the bridge.
        VideoController.Trigger page =
                (VideoController.Trigger) shadowOf(webView).getJavascriptInterface("priviliaVideoEventTrigger");
        // The duration 15 in this payload fills __DURATION__ in the trackers that fire after it.
        page.callOnVideoLoad("{\"currentTime\":0,\"duration\":15,\"videoWidth\":1280,\"videoHeight\":720,"
                + "\"autoplay\":false,\"muted\":true,\"volume\":1}");
        page.callOnVideoStart();
        page.callOnVideoTimeUpdate(4.5, 15);
        page.callOnVideoPause();
        page.callOnVideoPlay();
        page.callOnVideoTimeUpdate(15, 15);
        page.callOnVideoEnd();
        // Listener events are posted to the main looper, so the listener prints nothing until the
        // looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();

        VideoController.Metadata metadata = controller.getMetadata();
        System.out.println("hasVideo=" + controller.hasVideo() + " isPlaying=" + controller.isPlaying()
                + " isEnded=" + controller.isEnded() + " type=" + metadata.getType()
                + " status=" + metadata.getStatus() + " currentTime=" + metadata.getCurrentTime());
        Thread.sleep(1000); // the tracker requests go out on threads of their own
    }
}
