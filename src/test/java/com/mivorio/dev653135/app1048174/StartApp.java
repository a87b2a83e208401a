/*
 * Launches YouTubeActivity under Robolectric, runs by hand each service the activity started, and
 * pumps loopers until the list shows more than its header. It then prints the rows, the ad panel's
 * text and the refresh item's state. YouTubeActivityTest reuses the static helpers:
 * runStartedServices drains the queue of started services, idleUntil polls the loopers under a
 * time limit, rows binds every adapter position off screen, texts flattens a view tree into text,
 * and progress reads the refresh item.
 */
package com.mivorio.dev653135.app1048174;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app with Robolectric as its host, which runs no started service by itself: the
 * launcher activity, then each service that it starts; then prints what the screen shows.
 * Run with the feed stand-in up: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        YouTubeActivity activity = Robolectric.buildActivity(YouTubeActivity.class).setup().get();
        runStartedServices();
        idleUntil(() -> rows(activity).size() > 1);

        System.out.println("Screen of " + activity.getTitle() + ":");
        for (String row : rows(activity)) {
            System.out.println("  " + row);
        }
        System.out.println("Ad panel: " + texts(activity.findViewById(R.id.contentAdLayout)));
        System.out.println("Refresh item: " + progress(activity));
    }

    /**
     * Runs each service that the app has started, as the host would, and delivers what it sends.
     */
    static void runStartedServices() {
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once no service
        // started by an earlier pass is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // startCommand hands the intent to the IntentService's own looper, and the idle pass
            // that follows runs that looper so the work and its broadcasts actually happen.
            Robolectric.buildService(YouTubeService.class, intent).create().startCommand(0, 1);
            idleUntil(() -> true);
        }
    }

    /**
     * Runs every looper, the service's among them, then the main one, until done holds or about
     * five seconds have passed: the list's loader works on a thread of its own.
     */
    static void idleUntil(BooleanSupplier done) {
        // The wait is at most 100 passes with a 50 ms sleep each. On timeout it returns quietly
        // and leaves the failure to the caller's assertion.
        for (int i = 0; i < 100; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The texts of each row of the activity's list, as the list binds them.
     */
    static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creates a new holder for each position and binds it through the adapter, so
            // positions that the layout has not placed are read as well.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(texts(holder.itemView));
        }
        return rows;
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.add(texts(((ViewGroup) view).getChildAt(i)));
        }
        // The regex drops separators left at the front by empty leading texts: children '', '' and
        // 'b' join to ' |  | b', which becomes 'b'.
        return String.join(" | ", texts).replaceAll("^( \\| )+", "");
    }

    static String progress(Activity activity) {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        return item.isActionViewExpanded() ? "progress shown" : "idle";
    }
}
