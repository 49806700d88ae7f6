/*
 * Provides a WebView whose constructors all pass their context through getFixedContext before
 * calling the WebView constructor. On API 21 and 22 that context is swapped for a configuration
 * context; on other versions the caller's context is used unchanged.
 */
package com.elrinix.checkins.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {

    public LollipopFixedWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(getFixedContext(context), attrs, defStyleAttr);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(getFixedContext(context), attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Matches WebView's deprecated constructor that takes a privateBrowsing flag.
     */
    @SuppressWarnings("unused")
    @TargetApi(23)
    @Deprecated
    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyleAttr,
                                boolean privateBrowsing) {
        super(getFixedContext(context), attrs, defStyleAttr, privateBrowsing);
    }


    private static Context getFixedContext(Context context) {
        // createConfigurationContext with a new Configuration returns a context derived from the
        // given one. That derived context is used only when SDK_INT is 21 or 22.
        return Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23 ?
                context.createConfigurationContext(new Configuration()) : context;
    }
}
