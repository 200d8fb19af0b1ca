package com.jaltetix.designElements;

import android.animation.ObjectAnimator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaltetix.R;
import com.jaltetix.activity.PopupMediaActivity;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.glide.utils.Glide;
import com.jaltetix.utils.LogUtils;

/**
 * Full-screen popup of a hotspot's image. The image loads through the Glide instance (2)
 * while the progress shows, then fades in; a failed load tells the user and closes on approval.
 */
public class PopupImageImpl extends PopupMediaActivity {

    @Override
    public View getContentView() {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Content stays transparent until the image is ready, while the progress indicator shows.
        mContentView.setAlpha(0);
        showProgress(true);
        Glide.with(this, 2)
                .load(new GlideImage(mURL))
                .dontAnimate()
                .listener(new RequestListener<GlideImage, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, GlideImage model, Target<GlideDrawable> target, boolean isFirstResource) {
                        LogUtils.e("Popup image not loaded: " + mURL);
                        showProgress(false);
                        showMessageDialog(JaltetixConsts.RED_DIALOG, getString(R.string.error_message_unknown));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, GlideImage model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        showProgress(false);
                        ObjectAnimator.ofFloat(mContentView, View.ALPHA, 0, 1).setDuration(500).start();
                        return false;
                    }
                })
                .into(imageView);
        return imageView;
    }
}
