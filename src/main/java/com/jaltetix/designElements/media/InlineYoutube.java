/*
 * Shows a YouTube video element as a play icon over its thumbnail. A tap while online opens the
 * watch page in the YouTube app if it is installed, or in a Chrome tab otherwise. The thumbnail
 * bitmap from Glide becomes the view background, so the centred icon stays on top.
 */
package com.jaltetix.designElements.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltetix.glide.utils.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jaltetix.R;
import com.jaltetix.data.magazinedata.activedata.YoutubeActiveData;
import com.jaltetix.designElements.ChromeTabManager;
import com.jaltetix.designElements.MediaElement;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.PackageUtils;

@SuppressLint("ViewConstructor")
public final class InlineYoutube extends MediaElement {

    @NonNull
    private final YoutubeActiveData mYoutubeData;

    public InlineYoutube(Context context, @NonNull YoutubeActiveData activeDataParent,
                         SizeDetailBox sizeDetailBox) {
        super(context, activeDataParent, sizeDetailBox);
        mYoutubeData = activeDataParent;

        String thumbnailURL = activeDataParent.getThumbnailURL();

        ImageView thumbnail = new ImageView(context);
        thumbnail.setImageResource(R.drawable.youtube_play_icon);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER);
        addView(thumbnail, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);


        // Only a successful load sets the background, so the icon shows alone until then.
        Glide.with(context, 2).load(thumbnailURL).asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                thumbnail.setBackground(new BitmapDrawable(context.getResources(), bitmap));
            }
        });
    }


    /**
     * Nothing is done on visibility changes, so the thumbnail stays as loaded.
     */
    @Override
    protected void onChangeElementVisibilityState(boolean fromIsVisible, boolean toIsVisible) {

    }

    @Override
    public void clickEvent(int x, int y) {
        if (!NetworkUtils.isConnected()) {
            mSizeDetailBox.getDesignElementCallback().promptNoConnectionFromElement();
        } else {
            // The page indicator is hidden before leaving for the app or the tab.
            mSizeDetailBox.getDesignElementCallback().hideTabPageIndicatorFromElement();
            String url = "https://www.youtube.com/watch?v=" + mYoutubeData.getLink();
            boolean isYoutubeInstalled = PackageUtils.isPackageAvailable(getContext(), "com.google.android.youtube");
            // Pinning the intent to the app package sends the watch URL straight to the app.
            if (isYoutubeInstalled) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage("com.google.android.youtube");
                getContext().startActivity(intent);
            } else {
                ChromeTabManager.startTab(getContext(), url);
            }
        }
    }
}
