/*
 * Popup activity that plays the video at mURL in a full-size, centred VideoView. The content stays
 * transparent, with progress shown, until the player is prepared. Once prepared, the controls
 * attach, playback starts, and the content fades in over 500 ms. Touches show the controls, and
 * finishing the video closes the activity.
 */
package com.jaltetix.designElements;

import android.animation.ObjectAnimator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jaltetix.activity.PopupMediaActivity;

public class PopupVideoImpl extends PopupMediaActivity
{
    @Override
    public View getContentView()
    {
        VideoView videoView = new VideoView(this);
        // Kept invisible until the prepared listener animates its alpha from 0 to 1.
        mContentView.setAlpha(0);
        showProgress(true);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        videoView.setLayoutParams(layout);
        videoView.setVideoPath(mURL);
        MediaController mediaController = new MediaController(this);
        // Fade the content in once the video is ready to play
        videoView.setOnPreparedListener(mp -> {
            // The controller is attached and anchored only once the player is prepared.
            videoView.setMediaController(mediaController);
            mediaController.setAnchorView(videoView);
            videoView.start();
            ObjectAnimator.ofFloat(mContentView, View.ALPHA, 0, 1).setDuration(500).start();
            showProgress(false);
        });
        videoView.setOnTouchListener((v, event) -> {
            mediaController.show();
            // Returning true consumes every touch on the video, so each one only shows the
            // controller.
            return true;
        });
        videoView.setOnCompletionListener(mp -> {
            showProgress(false);
            finish();
        });
        return videoView;
    }

}
