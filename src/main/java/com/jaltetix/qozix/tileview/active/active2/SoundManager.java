/*
 * A scaling layer that creates one SoundPlayer view per sound item and sends their play and pause
 * events to the shared MediaPlayerManager. It listens to the DetailManager and follows its scale,
 * so the players zoom with the tiles. It keeps the player that last started, so starting a
 * different player resets the old one's state and stops its progress ticks. Pausing and page
 * selection stop playback and reset the current player.
 */
package com.jaltetix.qozix.tileview.active.active2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import com.jaltetix.R;
import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;
import com.jaltetix.data.magazinedata.activedata.SoundData;
import com.jaltetix.qozix.layouts.FixedLayout;
import com.jaltetix.qozix.layouts.ScalingLayout;
import com.jaltetix.qozix.tileview.detail.DetailLevelEventListener;
import com.jaltetix.qozix.tileview.detail.DetailManager;

import java.util.List;

@SuppressLint("ViewConstructor")
public class SoundManager extends ScalingLayout implements DetailLevelEventListener {
    /**
     * The player that last asked to play; it is reset when another player starts or the page stops
     * playback.
     */
    private SoundPlayer currentPlayedSoundPlayer;
    private DetailManager mDetailManager;

    public SoundManager(Context context, DetailManager detailManager) {
        super(context);
        mDetailManager = detailManager;
        setScale(detailManager.getScale());
        detailManager.addDetailLevelEventListener(this);
    }

    /**
     * Local sound items get their stream URL and metadata through MediaPlayerManager, and every
     * other item is set up as a SoundCloud player.
     */
    public void setItems(List<ActiveDataParent> activeDatas, boolean isVisible) {
        for (final ActiveDataParent activeData : activeDatas) {
            ActiveLayer2 activeLayer2 = new ActiveLayer2(activeData, mDetailManager);
            SoundPlayer soundPlayer = new SoundPlayer(getContext(), mDetailManager, getPlayerType(activeData), activeData, mPlayerEventsCallBack);
            if (activeData instanceof SoundData) {
                MediaPlayerManager.getInstance().setSongAttributes(soundPlayer, (SoundData) activeData);
            } else {
                soundPlayer.initializeSoundCloud();
            }
            // Every player is given the DetailManager's full width and height as its layout size.
            FixedLayout.LayoutParams layoutParams = new FixedLayout.LayoutParams(mDetailManager.getWidth(), mDetailManager.getHeight());
            soundPlayer.setLayoutParams(layoutParams);
            soundPlayer.setActiveLayer(activeLayer2);
            this.addView(soundPlayer);
        }
    }

    /**
     * Reattaches a player to a stream that is already loaded: it marks the player started, sends
     * the progress ticks to it (which also calls start on the media player) and makes it current.
     */
    private void checkIfElementPlaying(SoundPlayer soundPlayer) {
        String streamUrl = soundPlayer.getStreamUrlIfItExists();
        if (streamUrl != null && MediaPlayerManager.getInstance().checkElementEqualsIfSoundPlaying(streamUrl)) {
            soundPlayer.setStarted();
            MediaPlayerManager.getInstance().setProgressEventsCallBack(soundPlayer.mProgressEventsCallBack);
            currentPlayedSoundPlayer = soundPlayer;
        }
    }

    // 2 for local sound files, 1 for SoundCloud
    private int getPlayerType(ActiveDataParent activeData) {
        return activeData instanceof SoundData ? 2 : 1;
    }

    PlayerEventsCallBack mPlayerEventsCallBack = new PlayerEventsCallBack() {
        @Override
        public void play(String streamUrl, SoundPlayer soundPlayer, SoundPlayer.ProgressEventsCallBack progressEventsCallBack) {
            // When the same player asks again, nothing is reset, so a paused stream resumes
            // through startMediaPlayer.
            if (currentPlayedSoundPlayer != null && soundPlayer != currentPlayedSoundPlayer) {
                MediaPlayerManager.getInstance().removePositionUpdateCallBack();
                currentPlayedSoundPlayer.setStopped();
            }
            currentPlayedSoundPlayer = soundPlayer;
            MediaPlayerManager.getInstance().startMediaPlayer(streamUrl, progressEventsCallBack);
        }

        @Override
        public void pause() {
            MediaPlayerManager.getInstance().pauseMediaPlayer();
        }

        @Override
        public void showNetworkError() {
            // The noinet_description string resource is shown as a short toast.
            Toast.makeText(getContext(), R.string.noinet_description, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onDetailLevelChanged() {
    }

    @Override
    public void onDetailScaleChanged(double scale) {
        this.setScale(scale);
    }

    public void onPause(boolean isPageChanged) {
        // Stopping first sets the player to null, so passing a null callback next only removes
        // pending ticks; players waiting for metadata are dropped too.
        MediaPlayerManager.getInstance().stopMediaPlayer();
        MediaPlayerManager.getInstance().setProgressEventsCallBack(null);
        MediaPlayerManager.getInstance().clearPlayers();
        if (currentPlayedSoundPlayer != null) {
            currentPlayedSoundPlayer.setStopped();
        }
    }

    public void onPageSelected(boolean isPageChanged, int position) {
        // Unlike onPause, players waiting for metadata are kept, so their metadata can still
        // arrive.
        MediaPlayerManager.getInstance().stopMediaPlayer();
        if (currentPlayedSoundPlayer != null) {
            currentPlayedSoundPlayer.setStopped();
        }
        MediaPlayerManager.getInstance().setProgressEventsCallBack(null);
    }

    public interface PlayerEventsCallBack {
        public void play(String streamUrl, SoundPlayer soundPlayer, SoundPlayer.ProgressEventsCallBack progressEventsCallBack);

        public void pause();

        public void showNetworkError();
    }
}
