/*
 * Gives YouTubeActivityBase the feed url from the R.string.feed_url resource, and answers its
 * refresh start and finish callbacks with nothing.
 */
package com.mivorio.dev653135.app1048174;

/**
 * The launcher activity: the videos of the channel whose feed R.string.feed_url names.
 */
public class YouTubeActivity extends YouTubeActivityBase {

    @Override
    protected String getFeedUrl() {
        return getString(R.string.feed_url);
    }

    // The refresh item's progress is all that a refresh shows here.
    @Override
    protected void onRefreshStarted() {
    }

    @Override
    protected void onRefreshFinished() {
    }
}
