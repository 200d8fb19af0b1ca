/*
 * Turns a tap on an HTML hotspot into either a full-screen web view or a dialog on the page. When
 * offline, the page callback is asked to show its no-connection prompt instead. Otherwise the JSON
 * object embedded in the link is parsed with Gson, its Base64 HTML field is decoded in place, and
 * the object's isUrl flag picks which of the two private display methods receives it.
 */
package com.jaltetix.designElements.hotspots;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jaltetix.R;
import com.jaltetix.activity.WebViewActivity;
import com.jaltetix.data.magazinedata.activedata.HotSpotActiveData;
import com.jaltetix.data.magazinedata.activedata.HtmlHotspotDO;
import com.jaltetix.designElements.HighLightMediaElement;
import com.jaltetix.designElements.MediaElement;
import com.jaltetix.utils.NetworkUtils;

/**
 * Hotspot popup html element impl class.
 */
public class HotspotPopupHtml extends HighLightMediaElement {

    /**
     * Default constructor.
     *
     * @param context       the context reference.
     * @param activeData    the current hotspot.
     * @param sizeDetailBox the current media element size.
     */
    public HotspotPopupHtml(@NonNull final Context context, @NonNull final HotSpotActiveData activeData, @NonNull final MediaElement.SizeDetailBox sizeDetailBox) {
        super(context, activeData, sizeDetailBox);
    }

    /**
     * Handles the click action.
     *
     * @param x the x point of on-page x point.
     * @param y the y point of on-page y point.
     */
    @Override
    protected void onHighLightMediaClick(final int x, final int y) {
        if (!NetworkUtils.isConnected()) {
            mSizeDetailBox.getDesignElementCallback().promptNoConnectionFromElement();
        } else {

            // The link must contain a brace; everything from the first one on is kept, so
            // "html:{...}" becomes "{...}".
            String linkValue = mLink.substring(mLink.indexOf("{"));
            Gson gson = new Gson();
            HtmlHotspotDO htmlHotspotDO = gson.fromJson(linkValue, HtmlHotspotDO.class);
            // Decoding happens before the branch, so both display methods see plain text rather
            // than Base64.
            htmlHotspotDO.setHtmlString(new String(Base64.decode(htmlHotspotDO.getHtmlString().getBytes(), Base64.DEFAULT)));
            if (htmlHotspotDO.isUrl()) {
                showHtmlFromUri(htmlHotspotDO);
            } else {
                showHtmlFromText(htmlHotspotDO);
            }
        }
    }

    /**
     * The decoded string goes to the web view as its content extra, so here it holds the address
     * to load.
     */
    private void showHtmlFromUri(final HtmlHotspotDO htmlHotspotDO) {
        final Intent popUpIntent = new Intent(getContext(), WebViewActivity.class);
        popUpIntent.putExtra(WebViewActivity.EXTRA_CONTENT, htmlHotspotDO.getHtmlString());
        getContext().startActivity(popUpIntent);
    }

    private void showHtmlFromText(final HtmlHotspotDO htmlHotspotDO) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_popup_html_layout, null);
        TextView tvHtml = (TextView) dialogView.findViewById(R.id.tv_html);
        // Without this movement method, links rendered from the HTML would not respond to taps.
        tvHtml.setMovementMethod(LinkMovementMethod.getInstance());
        tvHtml.setText(Html.fromHtml(htmlHotspotDO.getHtmlString()));
        // The width and height from the hotspot data are used as minimums in pixels, so the dialog
        // can grow beyond them but never shrink below.
        dialogView.setMinimumWidth(htmlHotspotDO.getHtmlWidth());
        dialogView.setMinimumHeight(htmlHotspotDO.getHtmlHeight());
        dialogBuilder.setView(dialogView);
        dialogBuilder.show();
    }
}
