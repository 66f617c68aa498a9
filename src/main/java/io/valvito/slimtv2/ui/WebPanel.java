package io.valvito.slimtv2.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web page view of DynamicFragment. JavaScript is on, since the pages run scripts and call
 * the "Fragment" interface DynamicFragment adds.
 */
public class WebPanel extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public WebPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
