package com.jaltetix.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltetix.R;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.LogUtils;

/**
 * Shows the web page that the extra "content" names, inside the app; links on it open here too.
 * Back goes back through the pages seen here, then closes.
 */
public class WebViewActivity extends AppCompatActivity {

    public static final String EXTRA_CONTENT = "content";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(DrawableUtils.getDrawable(this, R.drawable.ic_dialog_close));
        toolbar.setNavigationOnClickListener(v -> finish());

        mWebView = (WebView) findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra(EXTRA_CONTENT);
        if (TextUtils.isEmpty(url)) {
            LogUtils.e("WebViewActivity: no page to show");
            finish();
            return;
        }
        if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
