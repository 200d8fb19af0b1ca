/*
 * Shows the privacy policy inside a WebView on a dialog page. onViewCreated creates the WebView in
 * code, adds it to a container and starts loading. When a connection is available, it fetches the
 * HTML through RemoteApiManager, inserts a viewport tag and a style block before the closing head
 * tag, and loads the result. When offline, or when the request fails, it loads a page bundled in
 * the app's assets. On tablets an optional argument sets the height of the root frame, and the
 * toolbar's back arrow calls flipBack.
 */
package com.jaltetix.fragment.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.jaltetix.R;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.utils.DrawableUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrivacyPolicyFragment extends DialogParentFragment {

    private RemoteApiManager remoteApiManager;
    private WebView webView;
    private ProgressViewStub mProgressViewStub;

    /**
     * Argument key for a pixel height applied to the root frame, and applied only on tablets.
     */
    public final static String KEY_HEIGHT="HEIGHT";

    /**
     * Callback for the policy request. A null or empty body leaves the WebView unchanged and only
     * hides the progress overlay.
     */
    Callback<String> privacyCallback = new Callback<String>() {
        @Override public void onResponse(final Call<String> call, final Response<String> response) {
            mProgressViewStub.hideProgress();
            if(response != null && !TextUtils.isEmpty(response.body())) {
                final StringBuilder htmlBuilder = new StringBuilder(response.body());
                final int closingHeadPos = htmlBuilder.indexOf("</head>");
                // The check is > 0, so a missing tag or one at position 0 skips the styling and
                // loads the HTML as received. Example: for "<html><head></head>…" indexOf returns
                // 12, and the style goes in at 12, just inside the head.
                if (closingHeadPos > 0) {
                    htmlBuilder.insert(closingHeadPos, getPolicyStyle());
                }
                loadWebView(htmlBuilder.toString());
            }
        }

        // Every failure, including a cancelled call, falls back to the bundled asset page.
        @Override public void onFailure(final Call<String> call, final Throwable t) {
            mProgressViewStub.hideProgress();
            loadFromAsset();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteApiManager = new RemoteApiManager();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privacy_policy, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        final FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.root_layout);
        mProgressViewStub = ProgressViewStub.create(frameLayout);
        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout_container);
        // The WebView is built from the fragment's context and appended as the last child of the
        // container.
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        layout.addView(webView);
        webView.getSettings().setJavaScriptEnabled(false);
        loadPrivacyPolicyContent();
        setupToolbar(view);

        final Bundle bundle = getArguments();
        if(DeviceMetricsUtils.isTablet() && bundle != null && bundle.containsKey(KEY_HEIGHT)){
            // Changes the height on the frame's existing layout params in place, and only when the
            // argument is present.
            frameLayout.getLayoutParams().height = bundle.getInt(KEY_HEIGHT);
        }
    }

    private void setupToolbar(final View view) {
        final Toolbar toolBar = (Toolbar) view.findViewById(R.id.toolbar);
        final Drawable drawable = DrawableUtils.getDrawable(getContext(), R.drawable.ic_dialog_back);
        toolBar.setNavigationIcon(drawable);
        toolBar.setNavigationOnClickListener( v ->{
            // The back arrow acts only once the WebView has been created, and passes false to the
            // inherited flipBack.
            if(webView != null) {
                flipBack(false);
            }
        });
    }

    private void loadWebView(final String htmlData) {
        webView.setVisibility(View.VISIBLE);
        // The HTML is loaded as a UTF-8 data string with a null base URL, after the WebView is
        // made visible.
        webView.loadDataWithBaseURL(null, htmlData, "text/html", "UTF-8", null);
    }

    private void loadFromAsset() {
        webView.loadUrl("file:///android_asset/"+"terms_service.html");
    }

    private void loadPrivacyPolicyContent() {
        if(NetworkUtils.isConnected()) {
            mProgressViewStub.showProgress();
            final Call<String> callPrivacyPolicy = remoteApiManager.getPrivacyPolicyContent();
            callPrivacyPolicy.enqueue(privacyCallback);
            // The call is added to the inherited mCalls list alongside being enqueued.
            mCalls.add(callPrivacyPolicy);
        } else {
            loadFromAsset();
        }
    }

    /**
     * Builds the markup inserted before the closing head tag: a viewport that turns off user zoom,
     * plus fixed pixel font sizes. Body colours differ by device, with dark text on white on
     * tablets and light text on a dark background on phones.
     */
    private String getPolicyStyle(){

        String bodyRule;

        if(DeviceMetricsUtils.isTablet())
            bodyRule="   body {min-width: 100%;background-color: rgb(255, 255, 255); color: rgb(21, 27, 38)}\n";
        else
            bodyRule="   body {min-width: 100%;background-color: rgb(21, 27, 38); color: rgb(233, 233, 233)}\n";

        return "<meta content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0' name='viewport' />\n<style>\n"
                + bodyRule
                + "   h1 {font-size: 14px;} \n"
                + "   h2 {font-size: 12px;} \n"
                + "   p {font-size: 10px;} \n"
                + "strong {font-size: 12px;} \n"
                + ".container {padding: 0;}\n"
                + ".j-content {overflow: auto;}\n"
                + "@media only screen and (max-device-width: 5000px){.container{ width:90%;;}}\n"
                + "</style>";
    }

}
