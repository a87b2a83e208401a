/*
 * Handles one refresh per intent on the IntentService worker thread. It resolves the page url,
 * downloads and parses the Atom page, and upserts each entry into the videos table. It then writes
 * the page's next link onto the channel row. For a first page it can also delete the channel's
 * videos that the page no longer lists, and it records the refresh time in shared preferences
 * under the channel id. A failed download or parse is only logged, leaves the stored rows
 * unchanged, and still ends with the processed broadcast.
 */
package com.mivorio.dev653135.app1048174;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches one page of a channel's YouTube feed (Atom) and stores its videos in YouTubeContract.
 * FEED_STARTING and FEED_PROCESSED are broadcast around the work, FEED_PROCESSED also when the
 * fetch fails.
 */
public class YouTubeService extends IntentService {

    private static final String ACTION = "com.mivorio.dev653135.app1048174.intent.action.";
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String MEDIA = "http://search.yahoo.com/mrss/";

    /**
     * Video columns by the namespace and name of the entry's element that holds them.
     */
    private static final Map<String, String> COLUMNS = new HashMap<>();

    static {
        // Each key is the element's namespace uri and local name joined by one space, the same
        // form that parse builds for its lookup.
        COLUMNS.put("http://www.youtube.com/xml/schemas/2015 videoId", "video_id");
        COLUMNS.put(ATOM + " title", "title");
        COLUMNS.put(ATOM + " published", "pubdate");
        COLUMNS.put(MEDIA + " description", "description");
    }

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        String[] channelArgs = {Long.toString(intent.getLongExtra("CHANNEL_ID", -1))};
        boolean nextPage = intent.getBooleanExtra("NEXT_PAGE", false);
        // The run uses one timestamp throughout, so every video touched here and the stored
        // refresh date share the same value.
        String refreshDate = FeedDates.now();
        ContentResolver resolver = getContentResolver();

        sendBroadcast(new Intent(ACTION + "FEED_STARTING").putExtra("URL", url));

        // A next page is the one the channel's last fetched page linked to.
        String pageUrl = url;
        if (nextPage) {
            try (Cursor cursor = resolver.query(YouTubeContract.Channels.CONTENT_URI, new String[]{"next_link"}, "_id = ?", channelArgs, null)) {
                // When no channel row exists, or its next_link is null after the last page,
                // pageUrl stays null; nothing is fetched, but the processed broadcast is still
                // sent.
                pageUrl = cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }

        if (pageUrl != null) {
            try {
                List<ContentValues> videos = new ArrayList<>();
                ContentValues channel = new ContentValues();
                HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
                // The stream is closed and the connection disconnected even when parsing throws.
                try (InputStream in = connection.getInputStream()) {
                    parse(in, videos, channel);
                } finally {
                    connection.disconnect();
                }

                List<String> videoIds = new ArrayList<>();
                for (ContentValues video : videos) {
                    String[] videoArgs = {channelArgs[0], video.getAsString("video_id")};
                    video.put("channel_id", channelArgs[0]);
                    video.put("last_update", refreshDate);
                    // Update first and insert only when no row matched. For example, v5 already
                    // stored for this channel is updated in place, while a new v6 is inserted;
                    // this keeps the unique pair from throwing.
                    if (resolver.update(YouTubeContract.Videos.CONTENT_URI, video, "channel_id = ? AND video_id = ?", videoArgs) == 0) {
                        resolver.insert(YouTubeContract.Videos.CONTENT_URI, video);
                    }
                    videoIds.add(videoArgs[1]);
                }
                // The channel values hold only next_link, so this writes the page's next link, or
                // null when the page has none, onto the channel row.
                resolver.update(YouTubeContract.Channels.CONTENT_URI, channel, "_id = ?", channelArgs);

                // Pruning and the refresh date apply only to a first-page refresh.
                if (!nextPage) {
                    if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                        // The channel id goes first so the arguments line up with the
                        // placeholders: the ids v5, v4 and v3 give channel_id = ? AND video_id NOT
                        // IN (?,?,?) with four arguments.
                        videoIds.add(0, channelArgs[0]);
                        resolver.delete(YouTubeContract.Videos.CONTENT_URI, "channel_id = ? AND video_id NOT IN ("
                                + TextUtils.join(",", Collections.nCopies(videoIds.size() - 1, "?")) + ")", videoIds.toArray(new String[0]));
                    }
                    getSharedPreferences("com.mivorio.dev653135.app1048174.YouTubeRefreshDates", Context.MODE_PRIVATE)
                            .edit().putString(channelArgs[0], refreshDate).apply();
                }
            } catch (IOException | XmlPullParserException e) {
                Log.w("YouTubeService", "Feed not refreshed: " + pageUrl, e);
            }
        }

        sendBroadcast(new Intent(ACTION + "FEED_PROCESSED").putExtra("URL", url).putExtra("STARTING", false));
    }

    /**
     * Adds a row of values for each entry of the feed to videos, and the feed's next page link
     * (null when there is none) to channel.
     */
    private static void parse(InputStream in, List<ContentValues> videos, ContentValues channel) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing makes getNamespace return each element's namespace uri, which the
        // COLUMNS keys depend on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);

        // next_link is set up front so the channel values always hold it, null unless the page
        // links a next page.
        channel.putNull("next_link");
        ContentValues video = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // The event is tested before the name because getName returns null for text and other
            // events that are not tags.
            if (event == XmlPullParser.END_TAG && name.equals("entry")) {
                videos.add(video);
                video = null;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if (name.equals("entry")) {
                video = new ContentValues();
            } else if (video == null) {
                if (name.equals("link") && "next".equals(parser.getAttributeValue(null, "rel"))) {
                    channel.put("next_link", parser.getAttributeValue(null, "href"));
                }
            } else if (name.equals("thumbnail")) {
                video.put("thumb", parser.getAttributeValue(null, "url"));
            } else if (COLUMNS.containsKey(parser.getNamespace() + " " + name)) {
                // nextText reads the element's text and leaves the parser on its end tag, so the
                // loop's next call continues after it.
                video.put(COLUMNS.get(parser.getNamespace() + " " + name), parser.nextText());
            }
        }
    }
}
