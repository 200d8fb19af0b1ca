package com.jaltetix.analytics;

import com.jaltetix.utils.LogUtils;

/**
 * The app's usage tracking. No analytics service is wired in, so page views are written to the
 * app's log.
 */
public final class JaltetixAnalytics {

    private JaltetixAnalytics() {
    }

    /** Records that the reader showed the page with this number (0 is the cover). */
    public static void trackPageView(int page) {
        LogUtils.i("JaltetixAnalytics: page view " + page);
    }
}
