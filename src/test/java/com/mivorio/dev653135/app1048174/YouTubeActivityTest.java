/*
 * Drives YouTubeActivity end to end under Robolectric against a local feed server listening on the
 * port of R.string.feed_url, which serves the lines that writeFeed puts in a temporary file. Each
 * test starts from an activity whose creation has already queued a first-page refresh. Tests run
 * queued services with StartApp.runStartedServices and then compare the list with assertList.
 * Rewriting the file between refreshes changes what the next fetch returns.
 */
package com.mivorio.dev653135.app1048174;

import static com.mivorio.dev653135.app1048174.StartApp.idleUntil;
import static com.mivorio.dev653135.app1048174.StartApp.progress;
import static com.mivorio.dev653135.app1048174.StartApp.rows;
import static com.mivorio.dev653135.app1048174.StartApp.runStartedServices;
import static com.mivorio.dev653135.app1048174.StartApp.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import feed.FeedServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YouTubeActivityTest {

    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final Uri feedUrl = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.feed_url));
    private Path data;
    private HttpServer server;
    private ActivityController<YouTubeActivity> controller;
    private YouTubeActivity activity;

    @Before
    public void startFeedAndActivity() throws IOException {
        this.data = Files.createTempFile("videos", ".tsv");
        // The feed file is written and the server started before the activity is built, because
        // building the activity queues the first refresh.
        writeFeed(5, 4, 3, 2, 1);
        this.server = FeedServer.start(this.feedUrl.getPort(), this.data);
        this.controller = Robolectric.buildActivity(YouTubeActivity.class).setup();
        this.activity = this.controller.get();
    }

    @After
    public void stopFeed() throws IOException {
        this.server.stop(0);
        Files.delete(this.data);
    }

    @Test
    public void listShowsTheFirstFeedPageAfterTheRefreshThatCreateStarts() {
        // peek leaves the intent queued, so runStartedServices below still runs it.
        Intent intent = this.app.peekNextStartedService();
        assertEquals(this.feedUrl.toString(), intent.getStringExtra("URL"));
        assertTrue(intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
        assertFalse(intent.getBooleanExtra("NEXT_PAGE", true));
        // Before any service runs, only the header exists; afterwards the first page lists the
        // first three lines of the file.
        assertEquals(List.of("Channel videos"), rows(this.activity));

        runStartedServices();
        assertList(5, 4, 3);
    }

    @Test
    public void listShowsOnlyTheChannelsVideosOfItsLastRefresh() {
        runStartedServices();
        long channelId = Long.parseLong(channel("_id"));
        // Adds one stale video on this channel and one fresh video on another channel id; the new
        // activity must show neither.
        insertVideo(channelId, "2000-01-01 00:00:00");
        insertVideo(channelId + 1, FeedDates.now());

        this.activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        // The channel was refreshed moments ago, so the new activity starts no refresh.
        assertNull(this.app.getNextStartedService());
        assertList(5, 4, 3);
    }

    @Test
    public void emptyFeedUrlLoadsAndRefreshesNothing() {
        this.app.clearStartedServices();
        NoFeedActivity noFeed = Robolectric.buildActivity(NoFeedActivity.class).setup().get();
        assertNull(this.app.getNextStartedService());
        // An empty feed url starts no service and leaves loader 1 uncreated.
        assertNull(noFeed.getSupportLoaderManager().getLoader(1));
    }

    @Test
    public void automaticRefreshWaitsFiveMinutesAndRunsOneAtATime() {
        runStartedServices();
        // Right after a refresh, an automatic refresh starts nothing. Backdating last_update on
        // every channel row lets the next one start, and refresh while that one is still queued
        // adds no second service.
        this.activity.refreshFeed(false, false);
        assertNull(this.app.getNextStartedService());

        ContentValues values = new ContentValues();
        values.put("last_update", "2000-01-01 00:00:00");
        this.activity.getContentResolver().update(YouTubeContract.Channels.CONTENT_URI, values, null, null);
        this.activity.refreshFeed(false, false);
        assertNotNull(this.app.getNextStartedService());

        this.activity.refresh();
        assertNull(this.app.getNextStartedService());
    }

    @Test
    public void refreshItemForcesARefreshShowsProgressAndStampsTheChannel() {
        runStartedServices();
        assertTrue(shadowOf(this.activity).clickMenuItem(R.id.refresh));
        // Clicking the refresh item leaves the channel's last_update as an empty string until the
        // refresh ends.
        assertEquals("", channel("last_update"));

        // The service's FEED_STARTING shows the progress, its FEED_PROCESSED ends it.
        Intent intent = this.app.getNextStartedService();
        // onHandleIntent runs synchronously here, so both broadcasts wait on the main looper;
        // runOneTask delivers FEED_STARTING alone, and idle then delivers FEED_PROCESSED.
        Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("progress shown", progress(this.activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("idle", progress(this.activity));
        assertNotNull(FeedDates.parse(channel("last_update")));
    }

    @Test
    public void feedServiceRemovesVideosThatTheFirstPageNoLongerLists() throws IOException {
        runStartedServices();
        // v5 is dropped from the file, so the pruning first-page refresh deletes it and the list
        // moves down by one.
        writeFeed(4, 3, 2, 1);
        this.activity.refresh();
        runStartedServices();
        assertList(4, 3, 2);
    }

    @Test
    public void feedServiceAddsTheFollowingPage() {
        runStartedServices();
        // refreshFeed(true, true) queues a NEXT_PAGE refresh, which fetches the page the first
        // page linked to and adds v2 and v1 after v3.
        this.activity.refreshFeed(true, true);
        assertTrue(this.app.peekNextStartedService().getBooleanExtra("NEXT_PAGE", false));
        runStartedServices();
        assertList(5, 4, 3, 2, 1);
    }

    @Test
    public void failedFetchEndsTheRefreshAndKeepsTheVideos() {
        runStartedServices();
        // With the server down the fetch throws and the service only logs it, yet it still sends
        // FEED_PROCESSED: the stored rows stay, the progress ends, and a later refresh can start.
        this.server.stop(0);
        this.activity.refresh();
        runStartedServices();
        assertList(5, 4, 3);
        assertEquals("idle", progress(this.activity));
        this.activity.refresh();
        assertNotNull(this.app.getNextStartedService());
    }

    @Test
    public void contentAdFillsItsPanelOnCreateAndOnDelayedLoad() {
        LinearLayout panel = this.activity.findViewById(R.id.contentAdLayout);
        assertEquals("Ad", texts(panel));
        panel.removeAllViews();
        this.activity.onDelayedAdLoad();
        assertEquals("Ad", texts(panel));
    }

    @Test
    public void pauseStopsTheServiceAndResumeRefreshesAgain() {
        this.app.clearStartedServices();
        this.controller.pause();
        // Pausing stops the service and unregisters every receiver; resuming registers two
        // receivers and queues a refresh.
        assertEquals(YouTubeService.class.getName(), this.app.getNextStoppedService().getComponent().getClassName());
        assertTrue(this.app.getRegisteredReceivers().isEmpty());

        this.controller.resume();
        // The start receiver and the new refresh's response receiver.
        assertEquals(2, this.app.getRegisteredReceivers().size());
        assertNotNull(this.app.getNextStartedService());
    }

    @Test
    public void resumeRefreshesItsOwnChannelAfterAnotherChannelsScreen() {
        runStartedServices();
        this.controller.pause();
        // Another channel's screen is created and paused in between, and refresh after resume must
        // still use this activity's own feed url.
        Robolectric.buildActivity(OtherChannelActivity.class).setup().pause();
        this.app.clearStartedServices();
        this.controller.resume();
        this.activity.refresh();
        assertEquals(this.feedUrl.toString(), this.app.getNextStartedService().getStringExtra("URL"));
    }

    public static class OtherChannelActivity extends YouTubeActivity {
        @Override
        protected String getFeedUrl() {
            return super.getFeedUrl().replace("001", "002");
        }
    }

    public static class NoFeedActivity extends YouTubeActivity {
        @Override
        protected String getFeedUrl() {
            return "";
        }
    }

    private void writeFeed(int... numbers) throws IOException {
        StringBuilder lines = new StringBuilder();
        for (int n : numbers) {
            // Writes one tab-separated line per number n: the channel_id from the feed url's
            // query, video id vn, a publication time on day n of the month, title Video n and
            // description About n.
            lines.append(String.format("%s\tv%d\t2026-12-0%dT10:00:00+00:00\tVideo %d\tAbout %d\n",
                    this.feedUrl.getQueryParameter("channel_id"), n, n, n, n));
        }
        Files.writeString(this.data, lines);
    }

    private String channel(String column) {
        try (Cursor cursor = this.activity.getContentResolver().query(YouTubeContract.Channels.CONTENT_URI,
                new String[]{column}, "link = ?", new String[]{this.feedUrl.toString()}, null)) {
            // Reads the single requested column from the channel row whose link equals the feed
            // url.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private void insertVideo(long channelId, String lastUpdate) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        // The video id other differs from every vn id the feed uses, so the unique channel and
        // video pair never rejects this insert.
        values.put("video_id", "other");
        values.put("title", "Other");
        values.put("pubdate", "2026-12-09T10:00:00+00:00");
        values.put("last_update", lastUpdate);
        this.activity.getContentResolver().insert(YouTubeContract.Videos.CONTENT_URI, values);
    }

    private void assertList(int... numbers) {
        // The header row reads Channel videos, and each row joins its texts with ' | ' as
        // StartApp.texts flattens list_row.
        List<String> expected = new ArrayList<>(List.of("Channel videos"));
        for (int n : numbers) {
            expected.add(String.format("Video %d | 2026-12-0%dT10:00:00+00:00 | About %d", n, n, n));
        }
        // Waits for the list to match before asserting, so a failure reports the list as it stood
        // at the time limit.
        idleUntil(() -> rows(this.activity).equals(expected));
        assertEquals(expected, rows(this.activity));
    }
}
