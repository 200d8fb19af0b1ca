package com.jaltetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltetix.R;
import com.jaltetix.constants.TwitterConstants;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.LogUtils;

/**
 * Shows Twitter's authorisation page (extra {@link TwitterConstants#STRING_EXTRA_AUTHENCATION_URL}).
 * When the page sends the user to the callback address, the activity ends with RESULT_OK and
 * that address (with its oauth_verifier) as the result's data. Closing it first cancels.
 */
public class OAuthActivity extends AppCompatActivity {

    private boolean mCallbackReached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(DrawableUtils.getDrawable(this, R.drawable.ic_dialog_close));
        toolbar.setNavigationOnClickListener(v -> finish());

        String url = getIntent().getStringExtra(TwitterConstants.STRING_EXTRA_AUTHENCATION_URL);
        if (TextUtils.isEmpty(url)) {
            LogUtils.e("OAuthActivity: no authorisation page to show");
            finish();
            return;
        }
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onCallback(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!onCallback(url)) {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Ends the activity with the callback address as its result, once that address is reached.
     *
     * @return whether the url was the callback address, which the web view then doesn't load
     */
    private boolean onCallback(String url) {
        if (url == null || !url.startsWith(TwitterConstants.TWITTER_CALLBACK_URL)) {
            return false;
        }
        if (!mCallbackReached) {
            mCallbackReached = true;
            setResult(Activity.RESULT_OK, new Intent().setData(Uri.parse(url)));
            finish();
        }
        return true;
    }
}
