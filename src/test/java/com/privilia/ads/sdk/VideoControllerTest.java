/*
 * Checks VideoController under Robolectric against a real WebView. Each test gets a fresh
 * activity, WebView and controller, and reaches the page side through the bridge object that the
 * controller registers. Commands are checked by the script they load. Events are checked by the
 * state and metadata they leave, and by the order and thread in which the listener hears them.
 * Trackers are checked by a local HTTP server on a free port that queues each request URI. Only
 * the test that needs the server creates it, and it is stopped after every test.
 */
package com.privilia.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VideoControllerTest {

    /**
     * Shared load payload; the tests look for its duration of 30.5 in the listener line, the
     * metadata and the filled duration macro.
     */
    private static final String METADATA = "{\"currentTime\":0,\"duration\":30.5,\"videoWidth\":640,"
            + "\"videoHeight\":360,\"autoplay\":true,\"muted\":false,\"volume\":0.8}";

    private WebView webView;
    private VideoController controller;
    private VideoController.Trigger page;
    private HttpServer trackerServer;
    /**
     * The server's handler thread fills this and the test thread reads it, so a blocking queue
     * with a timed poll lets the test wait for each hit.
     */
    private final BlockingQueue<String> hits = new LinkedBlockingQueue<>();

    @Before
    public void showAd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
        controller = new VideoController(webView);
        // The cast fails if the object registered under this name is not a Trigger.
        page = (VideoController.Trigger) shadowOf(webView).getJavascriptInterface("priviliaVideoEventTrigger");
    }

    @After
    public void stopTrackerServer() {
        if (trackerServer != null) {
            // Stopping with no delay frees the port at once; trackerServer stays null in tests
            // that never start it.
            trackerServer.stop(0);
        }
    }

    @Test
    public void hasVideoFollowsTheResponse() throws Exception {
        // Before init there is no reply, and the controller reports no video.
        assertFalse(controller.hasVideo());
        // A reply without has_video counts as having no video.
        controller.init(new AdResponse("{}"));
        assertFalse(controller.hasVideo());
        controller.init(new AdResponse("{\"has_video\":true}"));
        assertTrue(controller.hasVideo());
    }

    @Test
    public void commandsLoadTheirScripts() {
        controller.play();
        // Only the tail is checked: the call on the first matched element.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("[0].play();"));
        controller.pause();
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("[0].pause();"));
        controller.mute(true);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("[0].muted = true;"));
    }

    @Test
    public void eventsSetTheStateAndReachTheListenerInOrderOnTheMainThread() throws Exception {
        // With no listener set, events still update isPlaying and isEnded at once, on the calling
        // thread.
        page.callOnVideoStart();
        assertTrue(controller.isPlaying());
        page.callOnVideoEnd();
        assertTrue(controller.isEnded());

        List<String> heard = new ArrayList<>();
        Set<Thread> threads = new HashSet<>();
        controller.setAdVideoListener(new RecordingListener(event -> {
            heard.add(event);
            threads.add(Thread.currentThread());
        }));
        fromBridge(() -> page.callOnVideoLoad(METADATA));
        fromBridge(page::callOnVideoStart);
        // The state is already set while the listener's copy of the event is still queued.
        assertTrue(controller.isPlaying());
        assertFalse(controller.isEnded());
        fromBridge(() -> page.callOnVideoTimeUpdate(3, 30.5));
        fromBridge(page::callOnVideoPause);
        assertFalse(controller.isPlaying());
        fromBridge(page::callOnVideoPlay);
        fromBridge(() -> page.callOnVideoVolumeChange(0.5, true));
        fromBridge(page::callOnVideoEnd);
        assertFalse(controller.isPlaying());
        assertTrue(controller.isEnded());
        fromBridge(page::callOnVideoError);
        fromBridge(page::callOnVideoBreak);
        // Nothing has been heard yet, because every callback waits on the main looper, which has
        // not run.
        assertTrue(heard.isEmpty());
        // Events already posted still reach the listener they were sent to.
        controller.setAdVideoListener(null);

        // Running the queue delivers all nine events in the order they were sent, all on the main
        // thread, even though the listener was cleared in between.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("load 30.5", "start", "time 3.0/30.5", "pause", "play", "volume 0.5 true",
                "end", "error", "break"), heard);
        assertEquals(Set.of(Looper.getMainLooper().getThread()), threads);
    }

    @Test
    public void metadataFollowsTheEvents() {
        // Text that is not JSON leaves no metadata, and nothing is thrown back to the page.
        page.callOnVideoLoad("{not json");
        assertNull(controller.getMetadata());
        page.callOnVideoLoad(METADATA);
        // A second load does not replace the first: the duration stays 30.5, not 99.
        page.callOnVideoLoad(METADATA.replace("30.5", "99"));
        // The same object is read after each event below, so the events change it in place.
        VideoController.Metadata metadata = controller.getMetadata();
        assertEquals(30.5, metadata.getDuration(), 0);
        assertEquals(VideoController.Metadata.TYPE_FIRST_PLAY, metadata.getType());
        assertEquals(VideoController.Metadata.STATUS_LOADING, metadata.getStatus());

        page.callOnVideoPlay();
        assertEquals(VideoController.Metadata.STATUS_NORMAL, metadata.getStatus());
        page.callOnVideoPause();
        // The type moves from first play to continue play on the first end, and to replay on the
        // second.
        page.callOnVideoEnd();
        assertEquals(VideoController.Metadata.TYPE_CONTINUE_PLAY, metadata.getType());
        page.callOnVideoEnd();
        assertEquals(VideoController.Metadata.TYPE_REPLAY, metadata.getType());
        page.callOnVideoError();
        assertEquals(VideoController.Metadata.STATUS_ERROR, metadata.getStatus());
    }

    @Test
    public void trackersAreHitWithTheMacrosFilled() throws Exception {
        trackerServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        trackerServer.createContext("/", exchange -> {
            hits.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        trackerServer.start();
        String base = "http://127.0.0.1:" + trackerServer.getAddress().getPort();
        String macros = "?type=__TYPE__&status=__STATUS__&t=__CURRENT_TIME__&d=__DURATION__";
        // The first begin tracker is not a URL; its failure must not stop the second, which the
        // test waits for.
        controller.init(new AdResponse("{\"video_play_begin_trackers\":[\"not a url\",\"" + base + "/begin\"],"
                + "\"video_play_ended_trackers\":[\"" + base + "/end" + macros + "\"],"
                + "\"video_play_break_trackers\":[\"" + base + "/break" + macros + "\"]}"));

        page.callOnVideoBreak();
        // The break tracker fires before any load, with no metadata, so its macros reach the
        // server unfilled.
        assertEquals("/break" + macros, hits.poll(10, TimeUnit.SECONDS));
        page.callOnVideoStart();
        assertEquals("/begin", hits.poll(10, TimeUnit.SECONDS));
        page.callOnVideoLoad(METADATA);
        page.callOnVideoPlay();
        page.callOnVideoTimeUpdate(12.5, 30.5);
        page.callOnVideoEnd();
        // The time 12.5 comes from the last time update and the duration 30.5 from the load.
        assertEquals("/end?type=1&status=0&t=12.5&d=30.5", hits.poll(10, TimeUnit.SECONDS));
    }

    /** Calls the bridge as the WebView does: from a thread of its own, not the main one. */
    private static void fromBridge(Runnable event) throws InterruptedException {
        // join makes each event finish on its bridge thread before the next one starts, which
        // keeps the order in which the page sent them.
        Thread bridge = new Thread(event);
        bridge.start();
        bridge.join();
    }
}
