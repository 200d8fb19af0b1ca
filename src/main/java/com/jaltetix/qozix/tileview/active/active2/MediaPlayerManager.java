/*
 * Streams one sound URL at a time through a single MediaPlayer shared by the whole process, and
 * fetches artist and title metadata for sound players that lack them. initialize must run before
 * getInstance is used, because getInstance returns null until then. Starting a URL prepares it
 * asynchronously; onPrepared starts playback, reports the duration and begins one-second progress
 * ticks to the current ProgressEventsCallBack. The stream URL, the prepared flag and the callback
 * are shared state that start, stop and completion all read and reset. The metadata lookups run in
 * a background task, and their results are applied to every waiting player whose stream URL
 * matches.
 */
package com.jaltetix.qozix.tileview.active.active2;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;

import com.jaltetix.data.magazinedata.activedata.SoundData;
import com.jaltetix.qozix.os.AsyncTask;
import com.jaltetix.utils.NetworkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaPlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Interval between progress ticks, in milliseconds.
     */
    private static final int PROGRESS_UPDATE_TIME_MILLI = 1000;
    private static MediaPlayerManager sInstance;
    private MediaPlayer mMediaPlayer;
    private Handler mHandler;
    private Context mContext;
    /**
     * Only compared while a player exists, so this starting value never produces a match.
     */
    private String mStreamUrl = "";
    /**
     * False from the moment a player is created until onPrepared; it decides whether stop() may be
     * called and whether a same-URL start can resume at once.
     */
    private boolean mIsPrepared;
    /**
     * Players waiting for background metadata; clearPlayers drops them, and results that arrive
     * later update no player.
     */
    private List<SoundPlayer> mSoundPlayers;
    private SoundPlayer.ProgressEventsCallBack mProgressEventsCallBack;
    /**
     * Reposts itself every second until removeCallbacks runs, so the player and the callback must
     * both be non-null while it is posted.
     */
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            mProgressEventsCallBack.setProgress(mMediaPlayer.getCurrentPosition());
            mHandler.postDelayed(mProgressRunnable, PROGRESS_UPDATE_TIME_MILLI);
        }
    };


    private MediaPlayerManager(Context context) {
        mContext = context;
        // The no-argument Handler binds to the creating thread's Looper, so the progress ticks run
        // on that thread.
        mHandler = new Handler();
        mSoundPlayers = new ArrayList<>();
    }

    public static void initialize(Context context) {
        sInstance = new MediaPlayerManager(context);
    }

    public static MediaPlayerManager getInstance() {
        return sInstance;
    }

    public void startMediaPlayer(String streamUrl, SoundPlayer.ProgressEventsCallBack progressEventsCallBack) {
        // Stored before the URL check, so calling again with the playing URL just moves the
        // progress ticks to the new callback.
        mProgressEventsCallBack = progressEventsCallBack;
        // The same URL with an existing player resumes it without preparing again; one still
        // preparing starts from onPrepared.
        if (mMediaPlayer != null && streamUrl.equals(mStreamUrl)) {
            if (mIsPrepared) {
                startMediaPlayer();
            }
            return;
        }
        // Another URL replaces the player, whether playing, paused or still preparing.
        if (mMediaPlayer != null) {
            stopMediaPlayer();
        }
        try {
            // The URL and prepared flag are reset before the new player exists, so later same-URL
            // checks refer to it.
            mStreamUrl = streamUrl;
            mIsPrepared = false;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(streamUrl);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
    }

    public void removePositionUpdateCallBack() {
        mHandler.removeCallbacks(mProgressRunnable);
    }

    /**
     * A non-null callback starts playback, reports the duration and begins ticking at once; null
     * only stops the ticks and leaves playback as it is.
     */
    public void setProgressEventsCallBack(SoundPlayer.ProgressEventsCallBack progressEventsCallBack) {
        mProgressEventsCallBack = progressEventsCallBack;
        if (progressEventsCallBack != null) {
            mMediaPlayer.start();
            mHandler.post(mProgressRunnable);
            mProgressEventsCallBack.setDuration(mMediaPlayer.getDuration());
        } else {
            mHandler.removeCallbacks(mProgressRunnable);
        }
    }

    public boolean isMediaPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mIsPrepared = true;
        startMediaPlayer();
    }

    /**
     * A paused player keeps mIsPrepared, so a later start with the same URL resumes it without
     * preparing again.
     */
    public void pauseMediaPlayer() {
        if (isMediaPlaying()) {
            mMediaPlayer.pause();
            mHandler.removeCallbacks(mProgressRunnable);
        }
    }

    /**
     * mStreamUrl is kept, but with the player set to null checkElementEqualsIfSoundPlaying returns
     * false afterwards.
     */
    public void stopMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(null);
            mHandler.removeCallbacks(mProgressRunnable);
            // stop() is illegal while the player is still preparing; release() is not.
            if (mIsPrepared) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void startMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            // A null callback (cleared while preparing) gets no duration and no ticks.
            if (mProgressEventsCallBack != null) {
                mProgressEventsCallBack.setDuration(mMediaPlayer.getDuration());
                mHandler.post(mProgressRunnable);
            }
        }
    }

    /**
     * True for the loaded URL whether it is playing, paused or still preparing.
     */
    public boolean checkElementEqualsIfSoundPlaying(String streamUrl) {
        return mMediaPlayer != null && mStreamUrl.equals(streamUrl);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is released first, so a later start with the same URL builds and prepares a
        // new player.
        stopMediaPlayer();
        if (mProgressEventsCallBack != null) {
            mProgressEventsCallBack.onCompletion();
        }
        mProgressEventsCallBack = null;
    }

    /**
     * Returning false makes MediaPlayer call onCompletion, which releases the player and notifies
     * the callback.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    public void clearPlayers() {
        mSoundPlayers.clear();
    }

    /**
     * When the URL or its path is missing, the player gets neither a stream URL nor attributes;
     * metadata is fetched only when both artist and title are empty and the network is connected.
     */
    public void setSongAttributes(final SoundPlayer soundPlayer, final SoundData soundData) {
        if (soundData.getActiveDataUrl() != null) {
            String path = soundData.getActiveDataUrl().getPath();
            if (!TextUtils.isEmpty(path)) {
                soundPlayer.setStreamUrl(path);
                if (TextUtils.isEmpty(soundData.getArtist()) && TextUtils.isEmpty(soundData.getTitle()) && NetworkUtils.isConnected()) {
                    mSoundPlayers.add(soundPlayer);
                    // Matching is by stream URL, so the result updates every waiting player with
                    // that URL, including players registered by other calls.
                    new SongAttributesGetter(path, soundData, new CallBack() {
                        @Override
                        public void setAttributesEvent(SoundDataDTO soundDataDto) {
                            for (SoundPlayer soundPlayer : mSoundPlayers) {
                                if (soundPlayer.getStreamUrl().equals(soundDataDto.streamUrl)) {
                                    setPlayerAttributes(soundPlayer, soundDataDto.mArtist, soundDataDto.mTitle);
                                }
                            }
                        }
                    }).execute();
                } else {
                    setPlayerAttributes(soundPlayer, soundData.getArtist(), soundData.getTitle());
                }
            }
        }
    }

    private void setPlayerAttributes(SoundPlayer soundPlayer, String artist, String title) {
        soundPlayer.setArtist(artist);
        soundPlayer.setTitle(title);
        soundPlayer.invalidate();
    }

    private interface CallBack {
        public void setAttributesEvent(SoundDataDTO soundDataDto);
    }

    /**
     * Carries the fetched values back to the caller and writes them into the SoundData, so a later
     * setSongAttributes for that item finds them and skips the fetch.
     */
    private static class SoundDataDTO {
        private String mArtist = "";
        private String mTitle = "";
        private String streamUrl = "";
        private SoundData mSoundData;

        public SoundDataDTO(String path, SoundData soundData) {
            streamUrl = path;
            mSoundData = soundData;
        }

        public void setArtist(String artist) {
            // A null or empty artist is stored as an empty string.
            mArtist = TextUtils.isEmpty(artist) ? "" : artist;
            mSoundData.setArtist(mArtist);
        }

        public void setTitle(String title) {
            mTitle = TextUtils.isEmpty(title) ? "" : title;
            mSoundData.setTitle(mTitle);
        }

    }


    private static class SongAttributesGetter extends AsyncTask<Void, Void, SoundDataDTO> {
        private String mPath;
        private CallBack mCallBack;
        private SoundData mSoundData;

        public SongAttributesGetter(String path, SoundData soundData, CallBack callBack) {
            mPath = path;
            mCallBack = callBack;
            mSoundData = soundData;
        }

        @Override
        protected SoundDataDTO doInBackground(Void... params) {
            SoundDataDTO soundDataDTO = new SoundDataDTO(mPath, mSoundData);
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // An empty header map is passed with the URL path as the data source.
                retriever.setDataSource(mPath, new HashMap<String, String>());
                soundDataDTO.setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                soundDataDTO.setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            } catch (Exception e) {
                // metadata is optional; artist and title stay empty on failure
            }
            return soundDataDTO;
        }

        @Override
        protected void onPostExecute(SoundDataDTO soundDataDto) {
            mCallBack.setAttributesEvent(soundDataDto);
        }
    }
}
