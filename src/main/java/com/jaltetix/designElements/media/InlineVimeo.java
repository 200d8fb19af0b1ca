/*
 * Shows a Vimeo video element as a thumbnail with a play icon and opens the video on tap. When the
 * data has no thumbnail URL, the constructor requests the video's attributes through
 * RemoteApiManager. It stores the returned medium thumbnail URL on the data object and then loads
 * that URL with Glide. A tap while online opens the player URL in the Vimeo app if it is
 * installed, otherwise in a Chrome tab through ChromeTabManager.
 */
package com.jaltetix.designElements.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltetix.glide.utils.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaltetix.R;
import com.jaltetix.data.magazinedata.activedata.VimeoActiveData;
import com.jaltetix.data.magazinedata.activedata.VimeoVideoMetaData;
import com.jaltetix.designElements.ChromeTabManager;
import com.jaltetix.designElements.MediaElement;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.PackageUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressLint("ViewConstructor")
public final class InlineVimeo extends MediaElement {
    /**
     * Created in createThumbnail before the data is stored; the play icon is set only once a
     * thumbnail bitmap arrives, so the view is blank until then.
     */
    private ImageView mThumbnail;

    @NonNull
    private final VimeoActiveData mVimeoData;


    /**
     * Handles the attribute request: the body is parsed as a JSON array and the first entry's
     * medium thumbnail is used; a null body or an empty list leaves the thumbnail blank.
     */
    private Callback<String> vimeoCallback = new Callback<String>() {

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            if (response != null && response.body() != null) {
                Type listType = new TypeToken<List<VimeoVideoMetaData>>() {
                }.getType();

                ArrayList<VimeoVideoMetaData> vimeoMetaDataList = new Gson().fromJson(response.body(), listType);


                if (vimeoMetaDataList != null && !vimeoMetaDataList.isEmpty()) {
                    VimeoVideoMetaData vimeoMetaData = vimeoMetaDataList.get(0);
                    String vimeoThumbnailPath = vimeoMetaData.getThumbnail_medium();
                    // Writes the URL back into the data object, because setThumbnail reads it from
                    // there.
                    mVimeoData.setThumbnailURL(vimeoThumbnailPath);
                    setThumbnail();
                }

            }
        }


        @Override
        public void onFailure(Call<String> call, Throwable t) {
            // A failed request is only logged, and the thumbnail stays blank.
            LogUtils.e("#592359" + t.getMessage());
        }
    };

    public InlineVimeo(Context context, @NonNull VimeoActiveData activeDataParent,
                       SizeDetailBox sizeDetailBox) {
        super(context, activeDataParent, sizeDetailBox);
        // Runs first so mThumbnail exists before any thumbnail load draws into it.
        createThumbnail();

        mVimeoData = activeDataParent;

        String thumbnailURL = activeDataParent.getThumbnailURL();

        // A null or empty URL starts the asynchronous lookup, and the callback loads the image
        // when the answer arrives.
        if (TextUtils.isEmpty(thumbnailURL)) {
            RemoteApiManager remoteApiManager = new RemoteApiManager();
            remoteApiManager.getVimeoAttributes(mVimeoData.getVimeoRequestURL()).enqueue(vimeoCallback);
        } else {
            setThumbnail();
        }
    }

    private void createThumbnail() {

        mThumbnail = new ImageView(getContext());
        mThumbnail.setScaleType(ImageView.ScaleType.CENTER);
        addView(mThumbnail, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void setThumbnail() {


        // Glide needs a context here, so without one no load is started.
        if (getContext() != null) {
            // The memory cache stays on, so a thumbnail already decoded can be reused.
            Glide.with(getContext(), 2)
                    .load(mVimeoData.getThumbnailURL())
                    .asBitmap()
                    .skipMemoryCache(false).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                    if (mThumbnail != null) {
                        mThumbnail.setImageResource(R.drawable.vimeo_play_icon);
                        mThumbnail.setBackground(new BitmapDrawable(getContext().getResources(), bitmap));
                    }
                }
            });
        }

    }


    @Override
    protected void onChangeElementVisibilityState(boolean fromIsVisible, boolean toIsVisible) {
    }

    @Override
    public void clickEvent(int x, int y) {
        if (!NetworkUtils.isConnected()) {
            mSizeDetailBox.getDesignElementCallback().promptNoConnectionFromElement();
        } else {
            String url = "http://player.vimeo.com/video/" + mVimeoData.getLink() + "?rel=0";
            // Checks for the app so the intent can be pinned to its package; otherwise the same
            // URL opens in a Chrome tab.
            boolean isVimeoInstalled = PackageUtils.isPackageAvailable(getContext(), "com.vimeo.android.videoapp");
            if (isVimeoInstalled) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage("com.vimeo.android.videoapp");
                getContext().startActivity(intent);
            } else {
                ChromeTabManager.startTab(getContext(), url);
            }
        }
    }
}
