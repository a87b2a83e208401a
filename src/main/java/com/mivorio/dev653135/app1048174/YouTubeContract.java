/*
 * Builds the content uris of the two tables under one authority; YouTubeProvider takes the first
 * path segment, channels or videos, as the SQLite table name.
 */
package com.mivorio.dev653135.app1048174;

import android.net.Uri;

/**
 * The channels and videos that YouTubeProvider stores.
 */
public final class YouTubeContract {

    public static final String AUTHORITY = "com.mivorio.dev653135.app1048174.youtube";

    public static final class Channels {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channels");
    }

    public static final class Videos {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/videos");
    }
}
