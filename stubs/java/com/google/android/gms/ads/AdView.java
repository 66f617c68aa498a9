package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the ad service's com.google.android.gms.ads.AdView (banner), written from its
 * callers (HomeFragment, PlayerView and their layouts): a grey box with the word "Ad", at least
 * 300x250dp for the layout attribute adSize="MEDIUM_RECTANGLE", else 320x50dp. loadAd tells the
 * listener onAdLoaded from the main looper, so a listener set right after loadAd hears it. The
 * attributes adSize and adUnitId are declared in stubs/res/values/attrs.xml; adUnitId is not read.
 */
public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        String adSize = attrs == null ? null
                : attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "adSize");
        boolean rectangle = "MEDIUM_RECTANGLE".equals(adSize);
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) ((rectangle ? 300 : 320) * density));
        setMinimumHeight((int) ((rectangle ? 250 : 50) * density));
        setBackgroundColor(Color.GRAY);
        TextView text = new TextView(context);
        text.setText("Ad");
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
