/*
 * Turns each listener callback into one short text line and passes it to a sink, so tests can
 * compare a whole event sequence as a list of strings.
 */
package com.privilia.ads.sdk;

import java.util.function.Consumer;

/** Hands each callback, written as a line with its values, to a sink. */
final class RecordingListener implements AdVideoListener {

    private final Consumer<String> sink;

    RecordingListener(Consumer<String> sink) {
        this.sink = sink;
    }

    /**
     * Only the duration is recorded from the metadata, so "load 30.5" shows which load payload was
     * delivered.
     */
    @Override public void onVideoLoad(VideoController.Metadata metadata) { sink.accept("load " + metadata.getDuration()); }
    @Override public void onVideoStart() { sink.accept("start"); }
    @Override public void onVideoPlay() { sink.accept("play"); }
    @Override public void onVideoPause() { sink.accept("pause"); }
    @Override public void onVideoEnd() { sink.accept("end"); }
    @Override public void onVideoVolumeChange(double volume, boolean muted) { sink.accept("volume " + volume + " " + muted); }
    /**
     * Doubles print in Java's form, so a time of 3 and a duration of 30.5 give "time 3.0/30.5".
     */
    @Override public void onVideoTimeUpdate(double currentTime, double duration) { sink.accept("time " + currentTime + "/" + duration); }
    @Override public void onVideoError() { sink.accept("error"); }
    @Override public void onVideoBreak() { sink.accept("break"); }
}
