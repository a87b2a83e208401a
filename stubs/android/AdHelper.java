package com.mivorio.dev653135.app1048174;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad network, which can't be had here: a content ad is a plain "Ad" placeholder.
 */
public final class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout == null) {
            return;
        }
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.BLACK);
        ad.setBackgroundColor(Color.LTGRAY);
        layout.removeAllViews();
        layout.addView(ad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        layout.setVisibility(View.VISIBLE);
    }
}
