/*
 * Draws an audio player card on a canvas and turns taps on its play/pause button into play and
 * pause requests. The card shows a background, a button, a progress line, an optional logo and one
 * line each of artist and title text. The owner calls setActiveLayer before any draw or touch,
 * because it sets the button bitmaps, the logo scale and the matrix values that both onDraw and
 * onTouch use. Track data comes either from fields already cached on the SoundCloudData or from a
 * remote lookup whose callback fills them in. Playback progress arrives through
 * mProgressEventsCallBack, which updates mCurrentPosition and mDuration and triggers a redraw.
 */
package com.jaltetix.qozix.tileview.active.active2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.customview.StaticLayoutWithMaxLines;
import com.jaltetix.data.magazinedata.activedata.ActiveDataParent;
import com.jaltetix.data.magazinedata.activedata.SoundCloudData;
import com.jaltetix.data.magazinedata.activedata.SoundData;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.qozix.tileview.detail.DetailManager;
import com.jaltetix.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The only constructor takes extra arguments, so the view cannot be inflated from XML; the lint
 * warning about that is suppressed.
 */
@SuppressLint("ViewConstructor")
public class SoundPlayer extends View implements View.OnTouchListener {

    /**
     * Gap between the card edge and the play/pause button: half of the height left over after the
     * button takes three quarters of the shape height.
     */
    private int mActionIconsMarginSize;

    /**
     * Height the logo is scaled to; it comes from integer arithmetic on the shape height in
     * setActiveLayer.
     */
    private float mIconDrawAreaHeight;

    private RemoteApiManager mRemoteApiManager;

    private final float ARTIST_TEXT_SIZE = 23;
    private final float TITLE_TEXT_SIZE = 25;

    /**
     * Lets the playback side push duration, position and completion into this view so the progress
     * line can be redrawn.
     */
    public interface ProgressEventsCallBack{
        void setDuration(int duration);
        void setProgress(int position);
        void onCompletion();
    }

    private ActiveDataParent mActiveDataParent;
    private ActiveLayer2 activeLayer;

    /**
     * The button rectangle is recomputed on every onDraw and read by onTouch, so it stays all
     * zeros until the first draw.
     */
    private int mButtonBottom;
    private int mButtonRight;
    private int mButtonLeft;
    private int mButtonTop;

    private Paint paint = new Paint();
    private Bitmap bmpPlay;
    private Bitmap bmpPause;
    private Bitmap bmpSoundCloud;

    private int mSoundPlayerType;
    private String mArtist = "";
    private String mTitle = "";
    private String mStreamUrl = "";

    private Rect mArtistTextRect;
    private Rect mTitleTextRect;

    private TextPaint mArtistPaint;
    private TextPaint mTitlePaint;

    private final int STATUS_PAUSE = 0;
    private final int STATUS_PLAY = 1;

    /**
     * Only the toggle in onTouch, setStarted and setStopped change this value; onDraw picks the
     * play or pause bitmap from it.
     */
    private int mediaPlayerStatus = STATUS_PAUSE;
    private SoundManager.PlayerEventsCallBack mPlayerEventsCallBack;

    /**
     * Resets the position and duration to 0, so the next draw shows the play icon and an empty
     * progress line.
     */
    public void setStopped(){

        mediaPlayerStatus = STATUS_PAUSE;
        mCurrentPosition = 0;
        mDuration = 0;

        invalidate();
    }

    private int mCurrentPosition;
    private int mDuration;

    /**
     * Unlike setStopped, this does not invalidate, so the icon only changes on the next redraw.
     */
    public void setStarted(){
        mediaPlayerStatus = STATUS_PLAY;
    }

    /**
     * For SoundCloudData this returns its stored stream URL; any other parent is cast to SoundData
     * and yields the path of its active data URL, or null when that URL is absent.
     */
    public String getStreamUrlIfItExists(){

        String url = null;
        if(mActiveDataParent instanceof SoundCloudData){
            url = ((SoundCloudData) mActiveDataParent).getStreamUrl(); //Also includes the ClientId
        }else{
            SoundData soundData = (SoundData)mActiveDataParent;
            url = (soundData.getActiveDataUrl() != null) ? soundData.getActiveDataUrl().getPath() : null;
        }

        return url;
    }

    public SoundPlayer(Context context, DetailManager detailManager, int soundPlayerType, ActiveDataParent activeDataParent, SoundManager.PlayerEventsCallBack playerEventsCallBack) {
        super(context);

        mPlayerEventsCallBack = playerEventsCallBack;

        mActiveDataParent = activeDataParent;
        mSoundPlayerType = soundPlayerType;

        mDetailManager = detailManager;

        bmpSoundCloud = BitmapFactory.decodeResource(context.getResources(),R.drawable.soundcloud_logo);

        mArtistTextRect = new Rect();
        mTitleTextRect = new Rect();

        mTitlePaint = new TextPaint();
        mArtistPaint = new TextPaint();

        setOnTouchListener(this);
    }

    /**
     * Reuses the title, artist and stream URL cached on the SoundCloudData unless all three are
     * empty. Only in that case does it request the track data for the link, and only when the
     * network is connected. With no connection nothing changes, mStreamUrl stays empty, and
     * onTouch ignores the button.
     */
    public void initializeSoundCloud(){

        //Check if we already had the soundcloud data; Saved on the Data Parent.
        String title = ((SoundCloudData) mActiveDataParent).getTitle();
        String artist = ((SoundCloudData) mActiveDataParent).getArtist();
        String streamUrl = ((SoundCloudData) mActiveDataParent).getStreamUrl();

        if(TextUtils.isEmpty(title) && TextUtils.isEmpty(artist) && TextUtils.isEmpty(streamUrl)){

            //Call api endpoint to find trackId
            if(NetworkUtils.isConnected()){

                mRemoteApiManager = new RemoteApiManager();
                mRemoteApiManager.getSoundCloudTrackId(mActiveDataParent.getLink()).enqueue(soundCloudCallback);
            }

        }else{

            mTitle = title;
            mArtist = artist;
            mStreamUrl = streamUrl;

            invalidate();
        }
    }

    public String getStreamUrl() {
        return mStreamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        mStreamUrl = streamUrl;
    }

    /**
     * Empty or null input is stored as "", so drawText and getTextHeight can always call length()
     * on it.
     */
    public void setTitle(String title){
        mTitle = (TextUtils.isEmpty(title)) ? "" : title;
    }

    public void setArtist(String artist){
        mArtist = (TextUtils.isEmpty(artist)) ? "" : artist;
    }

    private float translateX;
    private float translateY;
    private float scaleX, scaleY;
    private float skewX, skewY;
    private Matrix matrix;

    /**
     * Must run before onDraw and onTouch. Example with a shape height of 200: buttonHeight =
     * 200/4*3 = 150 and the margin is 25; progressBarEntireHeight = 66 and mIconDrawAreaHeight =
     * 66/4*3 = 48, because the integer division happens before the float is assigned.
     */
    public void setActiveLayer(ActiveLayer2 layer) {

        activeLayer = layer;

        matrix = new Matrix();
        // The Matrix created on the line above is replaced by the one loadMatrix returns.
        matrix = activeLayer.loadMatrix(0, 0, 0);

        int buttonHeight = activeLayer.getShapeHeight() / 4 * 3;
        mActionIconsMarginSize = (activeLayer.getShapeHeight() - buttonHeight)/2;


        bmpPlay = getBitmapFromVectorDrawable(R.drawable.ic_play,buttonHeight,buttonHeight);
        bmpPause = getBitmapFromVectorDrawable(R.drawable.ic_pause,buttonHeight,buttonHeight);


        int progressBarEntireHeight = activeLayer.getShapeHeight()/3;
        mIconDrawAreaHeight = progressBarEntireHeight / 4 * 3;
        // The logo is scaled by one ratio on both axes, so it keeps its aspect ratio while its
        // height becomes mIconDrawAreaHeight.
        float ratio = mIconDrawAreaHeight/bmpSoundCloud.getHeight();
        bmpSoundCloud = Bitmap.createScaledBitmap( bmpSoundCloud, (int) (bmpSoundCloud.getWidth() * ratio),(int) (bmpSoundCloud.getHeight() * ratio),false);


        // The translate, scale and skew values are copied out so onDraw can apply them to the
        // canvas and onTouch can map the button corners into view coordinates.
        float[] values = new float[9];
        matrix.getValues(values);

        translateX = values[Matrix.MTRANS_X];
        translateY = values[Matrix.MTRANS_Y];

        scaleX = values[Matrix.MSCALE_X];
        scaleY = values[Matrix.MSCALE_Y];

        skewX = values[Matrix.MSKEW_X];
        skewY = values[Matrix.MSKEW_Y];
    }

    /**
     * Renders a drawable resource into a new ARGB_8888 bitmap of the given size by drawing it on a
     * canvas. Before Lollipop the drawable is wrapped and mutated first.
     */
    public Bitmap getBitmapFromVectorDrawable(int drawableId, int width, int height) {
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(getContext(), drawableId);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // Everything below is drawn in card coordinates, with (0,0) at the card's top-left before
        // the layer transform is applied.
        canvas.translate(translateX, translateY);
        canvas.scale(scaleX, scaleY);
        canvas.skew(skewX, skewY);

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(getResources().getColor(R.color.sound_background_color));

        int soundPlayerTopLeftX = 0;
        int soundPlayerTopLeftY = 0;
        int soundPlayerBottomRightX = soundPlayerTopLeftX + activeLayer.getShapeWidth();
        int soundPlayerBottomRightY = soundPlayerTopLeftY + activeLayer.getShapeHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(soundPlayerTopLeftX, soundPlayerTopLeftY, soundPlayerBottomRightX, soundPlayerBottomRightY, 20, 20, paint);
        } else {
            canvas.drawRect(soundPlayerTopLeftX, soundPlayerTopLeftY, soundPlayerBottomRightX, soundPlayerBottomRightY, paint);
        }

        // Example: shape 600x200 with a 150px button and a 25px margin gives left = 600-150-25 =
        // 425 and top = 200/2 - 75 = 25.
        mButtonLeft = soundPlayerBottomRightX - bmpPlay.getWidth() - mActionIconsMarginSize;
        // Vertically centred in the card, and mActionIconsMarginSize in from the right edge.
        mButtonTop = (soundPlayerBottomRightY-soundPlayerTopLeftY)/2 - bmpPlay.getHeight()/2;
        mButtonRight = mButtonLeft +bmpPlay.getWidth();
        mButtonBottom = mButtonTop +  bmpPlay.getHeight();

        //Draw Icon
        if(mediaPlayerStatus == STATUS_PAUSE){
            canvas.drawBitmap(bmpPlay,mButtonLeft,mButtonTop,paint);
        }else{
            canvas.drawBitmap(bmpPause,mButtonLeft,mButtonTop,paint);
        }

        // The 40px left inset is reused by the logo, the progress line and both text rectangles.
        int drawStartingX = soundPlayerTopLeftX + 40;
        //Draw progress bar

        int progressBarEntireHeight = activeLayer.getShapeHeight()/3;

        if(mSoundPlayerType == 1){ //Show logo. Otherwise hidden
            canvas.drawBitmap(bmpSoundCloud,drawStartingX,(progressBarEntireHeight - mIconDrawAreaHeight)/2,paint);
        }

        int startX = drawStartingX;
        int startY = progressBarEntireHeight;
        // The progress track stops 40px before the button, so its length is endX - startX.
        int endX = mButtonLeft - 40;
        int endY = progressBarEntireHeight;

        int strokeWidth = 20;
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getResources().getColor(R.color.sound_progress_color));
        canvas.drawLine(startX, startY, endX, endY, paint);

        paint.setColor(getResources().getColor(R.color.sound_cloud_color));

        // Maps the playback position onto the track length. After setStopped both values are 0, so
        // 0/0 in float gives NaN and the int cast gives 0, which draws an empty line.
        int position = (int) ((float) mCurrentPosition * (endX - startX) / mDuration);

        float scale = getResources().getDisplayMetrics().density;
        // The cast binds before the multiply. Example: density 2 gives (int)(23*2+0.5) = 46, and
        // with a shape height of 200 the size is 46*200/300 = 30.
        int artistTextSize = (int) (ARTIST_TEXT_SIZE * scale + 0.5f)*activeLayer.getShapeHeight()/300;
        int titleTextSize = (int) (TITLE_TEXT_SIZE * scale + 0.5f)*activeLayer.getShapeHeight()/300;

        mArtistPaint.setTextSize(artistTextSize);
        mArtistPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mArtistPaint.setColor(Color.WHITE);

        // The glyph bounds of an empty artist string have zero height, which moves the title
        // rectangle up.
        int textUserNameHeight = (int) getTextHeight(mArtist,mArtistPaint);

        mTitlePaint.setTextSize(titleTextSize);
        mTitlePaint.setColor(Color.WHITE);

        // The end x is position + 40 because drawStartingX is 40 when the card origin is 0, so the
        // filled part starts where the track starts.
        canvas.drawLine(startX, startY, position + 40, endY, paint);

        int emptySpaceForInitialMargin = activeLayer.getShapeHeight()/10;
        mArtistTextRect.set(drawStartingX,progressBarEntireHeight  + emptySpaceForInitialMargin, endX, progressBarEntireHeight  + emptySpaceForInitialMargin + textUserNameHeight);

        emptySpaceForInitialMargin = activeLayer.getShapeHeight()/10;
        mTitleTextRect.set(drawStartingX, progressBarEntireHeight + emptySpaceForInitialMargin + textUserNameHeight + emptySpaceForInitialMargin, endX, (soundPlayerBottomRightY-soundPlayerTopLeftY));

        drawText(mArtist, canvas, mArtistPaint,mArtistTextRect);
        drawText(mTitle, canvas, mTitlePaint,mTitleTextRect);

        canvas.restore();
    }

    /**
     * Parses the response body as JSON. The id and a client id from resources are substituted into
     * the stream URL template, and the trimmed title and the user's username are read. All three
     * are written back to the SoundCloudData so later initializeSoundCloud calls reuse them.
     */
    private Callback<String> soundCloudCallback = new Callback<String>() {
        @Override
        public void onResponse(Call<String> call, Response<String> response) {

            // A missing body leaves every field unchanged, so the stream URL stays empty and taps
            // are ignored.
            if(response == null || response.body() == null){
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(response.body());

                String soundCloudTrackId = jsonObject.optString("id");
                String soundCloudClientId = JaltetixApplication.getContext().getResources().getString(R.string.sound_cloud_client_id);
                mStreamUrl = "https://api.soundcloud.com/tracks/%trackId%/stream?client_id=%clientId%"
                        .replace("%trackId%",soundCloudTrackId)
                        .replace("%clientId%",soundCloudClientId);

                mTitle = jsonObject.optString("title").trim();
                mArtist = jsonObject.optJSONObject("user").optString("username").trim();

                 //Update the parent on this creation
                ((SoundCloudData)mActiveDataParent).setTitle(mTitle);
                ((SoundCloudData)mActiveDataParent).setArtist(mArtist);
                ((SoundCloudData)mActiveDataParent).setStreamUrl(mStreamUrl);

                invalidate();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {

        }
    };


    /**
     * Passed to play() along with the stream URL. setDuration only stores the value and leaves the
     * redraw to the next setProgress; onCompletion resets through setStopped.
     */
    public ProgressEventsCallBack mProgressEventsCallBack = new ProgressEventsCallBack() {
        @Override
        public void setDuration(int duration) {
            mDuration = duration;
        }

        @Override
        public void setProgress(int position) {
            mCurrentPosition = position;
            invalidate();
        }

        @Override
        public void onCompletion() {
            setStopped();
        }
    };


    /**
     * Maps the button's top-left and bottom-right corners through the layer's affine values (x' =
     * x*scaleX + y*skewX + transX, y' = x*skewY + y*scaleY + transY). It then multiplies them by
     * the DetailManager scale and hit-tests the raw touch point against that box.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        float minX = mButtonLeft*scaleX+mButtonTop*skewX+translateX; //top-left
        float minY = mButtonLeft*skewY+mButtonTop*scaleY+translateY;

        float maxX = mButtonRight*scaleX+mButtonBottom*skewX+translateX;
        float maxY = mButtonRight*skewY+mButtonBottom*scaleY+translateY;

        float minXThatIsScaled = (float) (minX * mDetailManager.getScale());
        float minYThatIsScaled = (float) (minY * mDetailManager.getScale());

        float maxXThatIsScaled = (float) (maxX * mDetailManager.getScale());
        float maxYThatIsScaled = (float) (maxY * mDetailManager.getScale());

        RectF rectResult = new RectF(minXThatIsScaled,minYThatIsScaled,maxXThatIsScaled,maxYThatIsScaled);

        // Any event inside the button is consumed once a stream URL exists, so the gesture keeps
        // coming here and its ACTION_UP reaches the toggle. Events outside the button, or before a
        // URL is known, return false.
        if(rectResult.contains(motionEvent.getX(),motionEvent.getY()) && mStreamUrl.isEmpty() == false){

            // The state flips only on ACTION_UP, so a down or move inside the button is consumed
            // without toggling.
            if(motionEvent.getAction() == MotionEvent.ACTION_UP){

                //Change status
                if(mediaPlayerStatus == STATUS_PAUSE){
                    // When offline the state stays paused and the playback side is only asked to
                    // show a network error.
                    if(NetworkUtils.isConnected()){
                        mediaPlayerStatus = STATUS_PLAY;
                        // Only the button rectangle is invalidated; it is in card coordinates and
                        // assumes the last draw computed it.
                        invalidate(mButtonLeft, mButtonTop, mButtonRight, mButtonBottom);
                        mPlayerEventsCallBack.play(mStreamUrl,this, mProgressEventsCallBack);
                    }else{
                        mPlayerEventsCallBack.showNetworkError();
                    }

                    return true;
                } else if (mediaPlayerStatus == STATUS_PLAY){
                    mediaPlayerStatus = STATUS_PAUSE;
                    invalidate(mButtonLeft, mButtonTop, mButtonRight, mButtonBottom);
                    mPlayerEventsCallBack.pause();
                    return true;
                }
            }

            return true;
        }

        return false;
    }


    private DetailManager mDetailManager;

    /**
     * Lays the text out in a layout limited to the rectangle's width, with ellipsis at the end, a
     * final argument of 1 and ALIGN_OPPOSITE alignment. It then translates to the rectangle's
     * top-left and draws it there. The rectangle's height is not used.
     */
    private void drawText(String msg, Canvas canvas, TextPaint paint, Rect boundText) {

        StaticLayout staticLayout = StaticLayoutWithMaxLines.create(msg, 0, msg.length(), paint, boundText.width(), Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 1.0f, true, TextUtils.TruncateAt.END, boundText.width(), 1);

        canvas.save();

        float textYCoordinate = boundText.top;
        float textXCoordinate = boundText.left;

        canvas.translate(textXCoordinate, textYCoordinate);
        staticLayout.draw(canvas);
        canvas.restore();

    }

    /**
     * Returns the height of the glyph bounds of this exact string, not the font's line height, so
     * the value changes with ascenders and descenders.
     */
    private float getTextHeight(String text, Paint paint) {

        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

}
