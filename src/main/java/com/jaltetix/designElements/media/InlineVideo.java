/*
 * Shows a video element as a play icon over its thumbnail, and a tap while online opens the video
 * in a popup player screen. Glide fetches the thumbnail as a bitmap and sets it as the background,
 * so the icon stays centred on top.
 */
package com.jaltetix.designElements.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltetix.activity.PopupMediaActivity;
import com.jaltetix.glide.utils.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jaltetix.R;
import com.jaltetix.data.magazinedata.activedata.VideoActiveData;
import com.jaltetix.designElements.MediaElement;
import com.jaltetix.designElements.PopupVideoImpl;
import com.jaltetix.utils.NetworkUtils;

@SuppressLint("ViewConstructor")
public class InlineVideo extends MediaElement {
    @NonNull
    private VideoActiveData mVideoActiveData;


    public InlineVideo(Context context, @NonNull VideoActiveData activeDataParent,
                       SizeDetailBox sizeDetailBox) {
        super(context, activeDataParent, sizeDetailBox);
        mVideoActiveData = activeDataParent;

        ImageView thumbnail = new ImageView(context);
        thumbnail.setImageResource(R.drawable.video_play_icon);
        thumbnail.setScaleType(ImageView.ScaleType.CENTER);
        addView(thumbnail, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        String thumbnailURL = activeDataParent.getThumbnailURL();

        // Only a successful load sets the background, so the play icon shows alone until then.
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

        // A tap while offline only asks the host callback to show the no-connection prompt.
        if (!NetworkUtils.isConnected()) {
            mSizeDetailBox.getDesignElementCallback().promptNoConnectionFromElement();
        } else {
            String parsedVideoURL = mVideoActiveData.getParsedURL();
            // Hides the page indicator before the player opens, then passes the parsed URL under
            // the popup's URL key.
            mSizeDetailBox.getDesignElementCallback().hideTabPageIndicatorFromElement();
            Intent intent = new Intent(getContext(), PopupVideoImpl.class);
            intent.putExtra(PopupMediaActivity.URL_KEY, parsedVideoURL);
            getContext().startActivity(intent);
        }
    }
}
