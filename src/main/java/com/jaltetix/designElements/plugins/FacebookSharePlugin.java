/*
 * A tappable page element that opens the Facebook share dialog for a link to the current magazine
 * page. The constructor copies the magazine and page number out of the size detail box, and a tap
 * on the highlighted area builds the link content from them. When the host is
 * MagazineViewerActivity and it supplies both a callback manager and a callback, progress is shown
 * and the activity's callback is registered, so the share result is delivered to the activity. A
 * separate helper turns a plugin data string into a JSON object by parsing from its first brace.
 */
package com.jaltetix.designElements.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.activedata.plugins.FbSharePluginData;
import com.jaltetix.designElements.HighLightMediaElement;
import com.jaltetix.designElements.MediaElement;
import com.jaltetix.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public final class FacebookSharePlugin extends HighLightMediaElement {

    /**
     * Supplies the short URL, title and description of the shared link; when null, a tap only logs
     * an error.
     */
    private final Magazine mMagazine;

    /**
     * Sent as the page query parameter of the shared URL; holds -1 only until the constructor
     * copies the box's page number.
     */
    private int mCurrentPageNumber = -1;


    public FacebookSharePlugin(@NonNull final Context context,
                               @NonNull final FbSharePluginData activeData,
                               @NonNull final MediaElement.SizeDetailBox sizeDetailBox) {
        super(context, activeData, sizeDetailBox);
        this.mMagazine = sizeDetailBox.getMagazine();
        this.mCurrentPageNumber = sizeDetailBox.getCurrentPageNumber();

    }

    /**
     * Called by the base class on a tap; the coordinates are ignored, so any tap inside the area
     * shares.
     */
    @Override
    protected void onHighLightMediaClick(final int pointX, final int pointY) {
        shareToFacebook();
    }

    private void shareToFacebook() {
        if (mMagazine != null) {
            // Example: a short URL S on page 5 gives S?page=5.
            String magazineURL = mMagazine.getShortUrl() + "?page=" + mCurrentPageNumber;
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(magazineURL))
                    .setContentTitle(mMagazine.getTitle())
                    .setContentDescription(mMagazine.getDesc())
                    .build();
            // The view's context must be an Activity, otherwise this cast throws
            // ClassCastException.
            ShareDialog shareDialog = new ShareDialog((Activity) getContext());

            // Only the viewer activity exposes a callback manager and callback; in any other host
            // the dialog is shown without a result callback.
            if (this.getContext() instanceof MagazineViewerActivity) {
                MagazineViewerActivity activity = (MagazineViewerActivity) this.getContext();
                CallbackManager facebookCallbackManager = activity.getFacebookCallbackManager();
                FacebookCallback<Sharer.Result> facebookCallback = activity.getFacebookCallback();

                if (facebookCallbackManager != null && facebookCallback != null) {
                    // Progress is shown only when a result callback is actually registered for
                    // this dialog.
                    mSizeDetailBox.getDesignElementCallback().showProgress();
                    shareDialog.registerCallback(facebookCallbackManager, facebookCallback);
                }
            }

            // AUTOMATIC lets the SDK pick between the native app and the web dialog.
            shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
        } else {
            LogUtils.e("Error: FacebookShare plugin, can't share, magazine object is NULL!");
        }
    }

    private void sharePhotoContent(@NonNull final String photoURL) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        final int width = options.outWidth;
        final int height = options.outHeight;
        // decode bitmap without size constraint
        Bitmap image = BitmapFactory.decodeFile(photoURL);
        image = Bitmap.createBitmap(image, 0, 0, width, height);

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
    }

    @Nullable
    private JSONObject parsePluginData(@NonNull final String pluginDataString) {
        JSONObject pluginDataJSON = null;
        // Skips any text before the first "{"; the input must contain one, because indexOf returns
        // -1 otherwise and substring(-1) throws.
        final String jsonData = pluginDataString.substring(pluginDataString.indexOf("{"));

        try {
            pluginDataJSON = new JSONObject(jsonData);
        } catch (JSONException e) {
            Log.i("JsonException", e.toString());
        }

        return pluginDataJSON;
    }

}
