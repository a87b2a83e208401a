/*
 * Base for activities that list the videos of one YouTube feed, whose URL the subclass supplies.
 * On create and resume, refreshFeed inserts the feed into the channels provider to get its channel
 * id, decides whether the data is stale, and if so starts YouTubeService and registers a response
 * receiver; that receiver's presence marks a refresh as in flight. When the service broadcasts
 * that the feed is processed, the receiver stamps the channel's last_update time. Loader 1 reads
 * the channel's videos into the list, and the refresh menu item's expanded action view shows
 * progress.
 */
package com.mivorio.dev653135.app1048174;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity  implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * This activity's feed URL, which both receivers compare against.
     */
    private String feedUrl;
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;

    private MenuItem refreshItem;
    /**
     * Set when showRefreshing runs before the menu exists, so onCreateOptionsMenu can show
     * progress once the refresh item is created.
     */
    private boolean refreshPending;

    /**
     * Index of this class's name in the activity_000_classes array, or -1 if it is not listed.
     */
    int activityIndex = -1;
    /**
     * Provider id of this feed's channel row; -1 until refreshFeed finds the row.
     */
    private long channelId = -1;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.

        if (loader.getId() == 1) {
            // Only loader 1, the video query, feeds the list.
            swapCursor(data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.feedUrl = getFeedUrl();

        if (this.activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            // Array entries are names relative to the package, so the package name plus a dot is
            // prefixed before comparing.
            String packageName = getPackageName() + ".";

            this.activityIndex = -1;
            int i = 0;
            for (int l = classNames.length; i < l; i++) {
                if (className.equals(packageName + classNames[i])) {
                    this.activityIndex = i;
                    break;
                }
            }
        }

        // refreshFeed runs before initLoader so channelId is already set when onCreateLoader
        // builds its selection.
        registerStartReceiver();
        refreshFeed(false, false);

        if (this.feedUrl != null && !this.feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        String[] projection = new String[]{
                "_id"
                , "title"
                , "video_id"
                , "description"
                , "pubdate"
                , "thumb"
        };

        String strChannelId = Long.toString(this.channelId);
        String selection = "channel_id = ?";
        String[] selectionArgs = new String[]{strChannelId};


        // If a refresh date is stored under this channel id, only videos whose last_update is at
        // or after it are shown; results are sorted newest first by pubdate.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev653135.app1048174.YouTubeRefreshDates", Context.MODE_PRIVATE);
        if (prefs != null) {
            String strLastDate = prefs.getString(strChannelId, null);
            if (strLastDate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[]{strChannelId, strLastDate};
            }
        }

        return new CursorLoader(this, YouTubeContract.Videos.CONTENT_URI, projection, selection, selectionArgs, "pubdate DESC");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swapCursor(null);
    }


    /**
     * Dropping the response receiver also clears the in-flight marker, letting refreshFeed start
     * again.
     */
    protected final void unregisterResponseReceiver() {
        if (this.responseReceiver != null) {
            unregisterReceiver(this.responseReceiver);
            this.responseReceiver = null;
        }
    }

    /**
     * Guards against registering a second start receiver when onCreate and onResume both call
     * this.
     */
    private void registerStartReceiver() {
        if (this.startReceiver != null) {
            return;
        }

        IntentFilter filter = new IntentFilter("com.mivorio.dev653135.app1048174.intent.action.FEED_STARTING");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.startReceiver = new YouTubeStartReceiver();
        registerReceiver(this.startReceiver, filter);
    }

    public final void refresh() {
        refreshFeed(true, false);
    }

    /**
     * forceRefresh skips the staleness check and the onRefreshStarted hook; nextPage is passed to
     * the service unchanged.
     */
    public final void refreshFeed(boolean forceRefresh, boolean nextPage) {
        // A refresh is already in flight.
        if (this.responseReceiver != null) {
            return;
        }

        if ((feedUrl == null) || (feedUrl.equals(""))) {
            return;
        }

        ContentResolver resolver = getContentResolver();

        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);

        // The insert returns a row URI; the query reads it back and parseId takes the channel id
        // from its last segment.
        Uri uri = resolver.insert(YouTubeContract.Channels.CONTENT_URI, values);
        boolean doRefresh = false;

        String strNowDate = FeedDates.now();

        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                doRefresh = true;

                this.channelId = ContentUris.parseId(uri);
                if (!forceRefresh) {
                    int iLastUpdateColumn = cursor.getColumnIndexOrThrow("last_update");
                    String strLastDate = cursor.getString(iLastUpdateColumn);
                    // A blank last_update counts as due, including one cleared by an earlier
                    // refresh that never finished.
                    if ((strLastDate == null) || (strLastDate.equals(""))) {
                        doRefresh = true;
                    } else {
                        // Stale means last_update plus five minutes is before now. Example: last
                        // 10:00, now 10:04 gives 10:05 after 10:04, so no refresh; at 10:06 it
                        // refreshes. If either date fails to parse, iCompare stays -1 and it
                        // refreshes.
                        int timeDelay = 5;  //in minutes
                        doRefresh = true;
                        Date dLastDate = FeedDates.parse(strLastDate);
                        if (dLastDate != null) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(dLastDate);
                            cal.add(Calendar.MINUTE, timeDelay);
                            Date dc = cal.getTime();

                            int iCompare = -1;
                            Date dn = FeedDates.parse(strNowDate);
                            if ((dc != null) && (dn != null)) {
                                iCompare = dc.compareTo(dn);
                            }

                            doRefresh = (iCompare < 0);
                        }
                    }
                }
            }
            cursor.close();
        }

        // A missing or empty channel row, or fresh data, ends here without starting the service.
        if (!doRefresh) {
            unregisterResponseReceiver();
            return;
        }

        if (!forceRefresh) {
            onRefreshStarted();
        }

        IntentFilter filter = new IntentFilter("com.mivorio.dev653135.app1048174.intent.action.FEED_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.responseReceiver = new YouTubeResponseReceiver();
        registerReceiver(this.responseReceiver, filter);

        // Clearing last_update before starting the service makes an interrupted refresh count as
        // due next time.
        ContentValues updValues = new ContentValues();
        updValues.put("last_update", "");
        resolver.update(YouTubeContract.Channels.CONTENT_URI, updValues, "_id=?", new String[]{"" + this.channelId});

        // The service gets the feed URL, the channel id and the page flag;
        // REMOVE_ITEMS_NOT_IN_FEED is always set.
        Intent intent = new Intent(this, YouTubeService.class);
        intent.putExtra("URL", feedUrl);
        intent.putExtra("CHANNEL_ID", this.channelId);
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
        intent.putExtra("NEXT_PAGE", nextPage);
        startService(intent);
    }

    /**
     * Registered only while a refresh is in flight, for FEED_PROCESSED broadcasts.
     */
    public class YouTubeResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String strUrl = intent.getStringExtra("URL");
            boolean doRefresh = intent.getBooleanExtra("STARTING", false);
            String strAction = intent.getAction();
            // A FEED_STARTING action shows progress without checking the URL.
            if (strAction.equals("com.mivorio.dev653135.app1048174.intent.action.FEED_STARTING")) {
                showRefreshing();
                return;
            }

            // Broadcasts for other feeds are ignored.
            if ((strUrl == null) || (!strUrl.equals(feedUrl))) {
                return;
            }

            // STARTING true is a progress report; the receiver stays registered for the final
            // broadcast.
            if (doRefresh) {
                showRefreshing();
                return;
            }

            // Final broadcast: hide progress, end the in-flight state, then record now as the
            // channel's last_update so the next five-minute check starts from here.
            hideRefreshing();
            unregisterResponseReceiver();

            String strCurDate = FeedDates.now();

            ContentResolver resolver = YouTubeActivityBase.this.getContentResolver();

            ContentValues values = new ContentValues();
            values.put("last_update", strCurDate);

            resolver.update(YouTubeContract.Channels.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});
        }
    }

    /**
     * Registered from create or resume until pause for FEED_STARTING broadcasts, showing progress
     * when this activity's feed begins loading.
     */
    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strUrl = intent.getStringExtra("URL");
            if (strUrl == null || !strUrl.equals(YouTubeActivityBase.this.feedUrl))
            {
                return;
            }

            showRefreshing();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        this.refreshItem = menu.findItem(R.id.refresh);
        // Replays a showRefreshing call that arrived before the menu existed.
        if (this.refreshPending) {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int iResId = item.getItemId();
        // The menu refresh always forces a fetch, bypassing the five-minute check.
        if (iResId == R.id.refresh) {
            refreshFeed(true, false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected abstract String getFeedUrl();

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-registers what onPause removed and rechecks staleness; if the previous refresh was
        // cut off, its cleared last_update makes it due now.
        registerStartReceiver();
        refreshFeed(false, false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both receivers are dropped and the service stopped, so no broadcasts arrive while
        // paused.
        if (this.startReceiver != null) {
            unregisterReceiver(this.startReceiver);
            this.startReceiver = null;
        }

        unregisterResponseReceiver();

        hideRefreshing();

        Intent intent = new Intent(this, YouTubeService.class);
        stopService(intent);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Expanding the refresh item's action view is the progress indicator.
     */
    protected final void showRefreshing()
    {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
        }
        else {
            this.refreshPending = true;
        }
    }

    protected final void hideRefreshing()
    {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        // Subclasses are notified even when there is no menu item to collapse.
        onRefreshFinished();

        this.refreshPending = false;
    }

    protected abstract void onRefreshStarted();
    protected abstract void onRefreshFinished();
}
