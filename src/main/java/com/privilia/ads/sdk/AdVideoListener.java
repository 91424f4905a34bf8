/*
 * Callbacks for the ad video's lifecycle, playback, volume and time events; only onVideoLoad
 * carries the parsed metadata.
 */
package com.privilia.ads.sdk;

/**
 * Hears the ad video's events, which VideoController posts to the UI thread.
 */
public interface AdVideoListener {

    void onVideoLoad(VideoController.Metadata metadata);

    void onVideoStart();

    void onVideoPlay();

    void onVideoPause();

    void onVideoEnd();

    void onVideoVolumeChange(double volume, boolean muted);

    void onVideoTimeUpdate(double currentTime, double duration);

    void onVideoError();

    void onVideoBreak();

}
