/*
 * Connects an HTML video element inside a WebView with native code in both directions. Native
 * calls control the page by loading javascript: URLs that act on the first video element on the
 * page. The page reports events back through a Trigger object registered as
 * "priviliaVideoEventTrigger". Trigger updates the playing and ended flags and a Metadata
 * snapshot, sends tracking reports through the AdResponse set by init, and posts listener
 * callbacks to the UI thread. The Metadata snapshot is built once, from the first load event's
 * JSON, and later events change it in place.
 */
package com.privilia.ads.sdk;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoController {

    private final WebView webView;
    private AdResponse response;
    private final Trigger trigger;
    /**
     * Volatile because Trigger writes these flags on the JavaScript bridge thread, while isPlaying
     * and isEnded may read them from any thread.
     */
    private volatile boolean playing;
    private volatile boolean ended;

    /**
     * The trigger is registered here, so the page script can only reach it if the controller is
     * constructed before the WebView loads the ad page.
     */
    VideoController(WebView webView) {
        this.webView = webView;
        this.trigger = new Trigger();
        this.playing = false;
        this.ended = false;
        this.webView.addJavascriptInterface(this.trigger, "priviliaVideoEventTrigger");
    }

    /**
     * Until this is called, hasVideo returns false and every tracking report in Trigger is
     * skipped.
     */
    void init(AdResponse response) {
        this.response = response;
    }

    /**
     * 是否有视频
     */
    public boolean hasVideo() {
        // The field is copied to a local so the null check and the call use the same reference,
        // even if init runs at the same time.
        AdResponse response = this.response;
        return response != null && response.hasVideo();
    }

    /**
     * 播放视频
     */
    public void play() {
        // Only the first video element is affected, and the script does nothing when the page has
        // no video element.
        webView.loadUrl("javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].play();");
    }

    /**
     * 暂停视频
     */
    public void pause() {
        webView.loadUrl("javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].pause();");
    }

    /**
     * 是否静音
     */
    public void mute(boolean mute) {
        // The boolean is joined into the script as text, so the page receives either "muted =
        // true;" or "muted = false;".
        webView.loadUrl("javascript:if (document.getElementsByTagName('video').length > 0) document.getElementsByTagName('video')[0].muted = " + mute + ";");
    }

    /**
     * 是否正在播放
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * 是否播放完
     */
    public boolean isEnded() {
        return ended;
    }

    public AdVideoListener getAdVideoListener() {
        return trigger.getAdVideoListener();
    }

    public void setAdVideoListener(AdVideoListener adVideoListener) {
        trigger.setAdVideoListener(adVideoListener);
    }

    /**
     * Returns null until the first load event has been parsed successfully.
     */
    public Metadata getMetadata() {
        return trigger.metadata;
    }

    /**
     * This is an inner class, not a static one, so its bridge methods can set the outer playing
     * and ended flags and use response and webView.
     */
    class Trigger {

        private AdVideoListener adVideoListener;
        private Metadata metadata;

        private Trigger() {}

        AdVideoListener getAdVideoListener() {
            return adVideoListener;
        }

        void setAdVideoListener(AdVideoListener adVideoListener) {
            this.adVideoListener = adVideoListener;
        }

        @JavascriptInterface
        public void callOnVideoLoad(String metadata) {
            // Only the first load event is kept. Later load events are ignored completely, with no
            // listener callback, so type and status carry over across replays.
            if (this.metadata != null) {
                return;
            }
            try {
                this.metadata = new Metadata(metadata);
            } catch (JSONException e) {
                Logging.e("Video Metadata", e);
            }
            AdVideoListener adVideoListener = this.adVideoListener;
            if (adVideoListener == null) {
                return;
            }
            try {
                // JavascriptInterface methods run on a WebView background thread. Posting moves
                // listener callbacks onto the UI thread, and any throw from post is only logged.
                // The listener is read once, so clearing it before the post runs can't null it.
                webView.post(() -> adVideoListener.onVideoLoad(this.metadata));
            } catch (Throwable t) {
                Logging.w("AdVideoListener", t);
            }
        }

        @JavascriptInterface
        public void callOnVideoStart() {
            // Clearing ended here means that after a video finishes, starting it again makes
            // isEnded false and isPlaying true.
            playing = true;
            ended = false;
            if (response != null) {
                response.trackReport("video_play_begin_trackers");
            }
            AdVideoListener adVideoListener = this.adVideoListener;
            if (adVideoListener == null) {
                return;
            }
            try {
                webView.post(() -> adVideoListener.onVideoStart());
            } catch (Throwable t) {
                Logging.w("AdVideoListener", t);
            }
        }

        @JavascriptInterface
        public void callOnVideoPlay() {
            playing = true;
            ended = false;
            if (this.metadata != null) {
                // Moves the status out of STATUS_LOADING, the value set by the constructor.
                this.metadata.status = Metadata.STATUS_NORMAL;
            }
            AdVideoListener adVideoListener = this.adVideoListener;
            if (adVideoListener == null) {
                return;
            }
            try {
                webView.post(() -> adVideoListener.onVideoPlay());
            } catch (Throwable t) {
                Logging.w("AdVideoListener", t);
            }
        }

        @JavascriptInterface
        public void callOnVideoPause() {
            playing = false;
            if (this.metadata != null) {
                // Sets type to 2 after a pause, so the end report that follows carries
                // TYPE_CONTINUE_PLAY unless the video is a replay.
                this.metadata.type = Metadata.TYPE_CONTINUE_PLAY;
            }
            AdVideoListener adVideoListener = this.adVideoListener;
            if (adVideoListener == null) {
                return;
            }
            try {
                webView.post(() -> adVideoListener.onVideoPause());
            } catch (Throwable t) {
                Logging.w("AdVideoListener", t);
            }
        }

        @JavascriptInterface
        public void callOnVideoEnd() {
            playing = false;
            ended = true;
            if (this.metadata != null) {
                // Example: after load the type is 1 and ended is false, so the first end keeps
                // type 1 and sets ended. If the video is played and ends again, ended is already
                // true and the type becomes 3.
                if (this.metadata.ended) {
                    this.metadata.type = Metadata.TYPE_REPLAY;
                }
                this.metadata.ended = true;
            }
            if (response != null) {
                // If the load event never parsed, the report receives a null metadata.
                response.videoTrackReport("video_play_ended_trackers", this.metadata);
            }
            AdVideoListener adVideoListener = this.adVideoListener;
            if (adVideoListener == null) {
                return;
            }
            try {
                webView.post(() -> adVideoListener.onVideoEnd());
            } catch (Throwable t) {
                Logging.w("AdVideoListener", t);
            }
        }

        @JavascriptInterface
        public void callOnVideoVolumeChange(double volume, boolean muted) {
            // Keeps the snapshot's volume and muted values in step with the page, so getMetadata
            // shows the latest audio state.
            if (this.metadata != null) {
                this.metadata.volume = volume;
                this.metadata.muted = muted;
            }
            AdVideoListener adVideoListener = this.adVideoListener;
            if (adVideoListener == null) {
                return;
            }
            try {
                webView.post(() -> adVideoListener.onVideoVolumeChange(volume, muted));
            } catch (Throwable t) {
                Logging.w("AdVideoListener", t);
            }
        }

        @JavascriptInterface
        public void callOnVideoTimeUpdate(double currentTime, double duration) {
            // Each time update is treated as proof that the video is playing. Only currentTime is
            // stored; the duration from load is kept, and the duration passed here is only
            // forwarded to the listener.
            playing = true;
            ended = false;
            if (this.metadata != null) {
                this.metadata.currentTime = currentTime;
            }
            AdVideoListener adVideoListener = this.adVideoListener;
            if (adVideoListener == null) {
                return;
            }
            try {
                webView.post(() -> adVideoListener.onVideoTimeUpdate(currentTime, duration));
            } catch (Throwable t) {
                Logging.w("AdVideoListener", t);
            }
        }

        @JavascriptInterface
        public void callOnVideoError() {
            // An error stops playback, but ended and the metadata type are left as they were.
            playing = false;
            if (this.metadata != null) {
                this.metadata.status = Metadata.STATUS_ERROR;
            }
            AdVideoListener adVideoListener = this.adVideoListener;
            if (adVideoListener == null) {
                return;
            }
            try {
                webView.post(() -> adVideoListener.onVideoError());
            } catch (Throwable t) {
                Logging.w("AdVideoListener", t);
            }
        }

        @JavascriptInterface
        public void callOnVideoBreak() {
            // A break stops playback without setting ended, and it reports with the current
            // snapshot, which may be null.
            playing = false;
            if (response != null) {
                response.videoTrackReport("video_play_break_trackers", this.metadata);
            }
            AdVideoListener adVideoListener = this.adVideoListener;
            if (adVideoListener == null) {
                return;
            }
            try {
                webView.post(() -> adVideoListener.onVideoBreak());
            } catch (Throwable t) {
                Logging.w("AdVideoListener", t);
            }
        }

    }

    /**
     * Holds the video fields parsed from the page plus the type and status counters. Its fields
     * are private, but the enclosing controller's Trigger updates them directly.
     */
    public static class Metadata {
        public static final int TYPE_FIRST_PLAY = 1;
        public static final int TYPE_CONTINUE_PLAY = 2;
        public static final int TYPE_REPLAY = 3;
        public static final int STATUS_NORMAL = 0;
        public static final int STATUS_LOADING = 1;
        public static final int STATUS_ERROR = 2;
        private String data;
        private int type;
        private int status;
        private boolean ended;
        private double currentTime;
        private double duration;
        private double videoWidth;
        private double videoHeight;
        private boolean autoplay;
        private boolean muted;
        private double volume;

        /**
         * Both getDouble and getBoolean throw JSONException when a key is missing or cannot be
         * converted, so all seven keys are required. If any of them fails, the half-built instance
         * is discarded.
         */
        Metadata(String data) throws JSONException {
            this.type = TYPE_FIRST_PLAY;
            this.status = STATUS_LOADING;
            this.ended = false;
            this.data = data;
            JSONObject metadata = new JSONObject(data);
            this.currentTime = metadata.getDouble("currentTime");
            this.duration = metadata.getDouble("duration");
            this.videoWidth = metadata.getDouble("videoWidth");
            this.videoHeight = metadata.getDouble("videoHeight");
            this.autoplay = metadata.getBoolean("autoplay");
            this.muted = metadata.getBoolean("muted");
            this.volume = metadata.getDouble("volume");
        }

        public double getCurrentTime() {
            return currentTime;
        }

        public double getDuration() {
            return duration;
        }

        public double getVideoWidth() {
            return videoWidth;
        }

        public double getVideoHeight() {
            return videoHeight;
        }

        public boolean isAutoplay() {
            return autoplay;
        }

        public boolean isMuted() {
            return muted;
        }

        public double getVolume() {
            return volume;
        }

        /**
         * metadata type: 1 first play; 2 pause and continue; 3 replay
         *
         * @return 1 first play; 2 keep playing; 3 replay
         */
        public int getType() {
            return this.type;
        }

        /**
         * metadata status: 0 loaded; 1 loading; 2 error;
         *
         * @return 0 loaded; 1 loading; 2 error
         */
        public int getStatus() {
            return this.status;
        }

        @Override
        public String toString() {
            // Returns the raw JSON received at load, so later changes to type, status, time or
            // volume do not appear here.
            return data;
        }

    }

}
