/*
 * Shows a timed slideshow of magazine images, each with an optional title and description band
 * along the bottom of the image. When DeviceUtils reports the heap size over its border, two image
 * views are stacked. Each swap fades the hidden view in while the other fades out, and after the
 * fade the next image loads into the view that just faded out. Otherwise only one view is kept,
 * and each tick loads the next image into it with a Glide cross-fade. Showing the element loads
 * the first images and posts the timer, and hiding it cancels the timer and clears the bitmaps.
 */
package com.jaltetix.designElements.media;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltetix.glide.utils.Glide;
import com.bumptech.glide.RequestManager;
import com.jaltetix.R;
import com.jaltetix.data.magazinedata.activedata.GalleryActiveData;
import com.jaltetix.data.magazinedata.activedata.GalleryImageData;
import com.jaltetix.designElements.MediaElement;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.utils.DeviceUtils;

import java.util.List;

@SuppressLint("ViewConstructor")
public class Gallery extends MediaElement {

	/**
	 * initScaleTypes maps these values of the gallery data's mode to scale types; any other mode
	 * keeps the ImageView default.
	 */
	private final String GALLERY_MODE_CENTER = "center";
	private final String GALLERY_MODE_BOTTOM = "bottom";
	private final String GALLERY_MODE_STRETCH = "stretch";
	private final String GALLERY_MODE_CROP = "crop";
	/**
	 * Created with the looper of the thread that builds the view, so the first loads and every
	 * slide tick run on that thread.
	 */
	private Handler mHandler = new Handler();
	private long mTimeMilli;
	/**
	 * Two stacked slots for the fade swap; slot 1 is set to null when animation is off and is only
	 * touched again behind isShowAnimation or a null check.
	 */
	private GalleryImageViewWithText[] imgViewArray = new GalleryImageViewWithText[2];
	private GalleryActiveData mGalleryActiveData;
	private List<GalleryImageData> mGalleryImageDatas;
	private RequestManager mGlideInstance;
	/**
	 * Slot that the latest loadImage filled; the timer brings this slot to the front and fades it
	 * in.
	 */
	private int mCurrentImgIndex;
	private boolean isShowAnimation;
	private String mMagazineId;

	public Gallery(Context context, GalleryActiveData galleryActiveData,
			SizeDetailBox sizeDetailBox) {
		super(context, galleryActiveData, sizeDetailBox);
		this.mGalleryActiveData = galleryActiveData;
		mMagazineId = sizeDetailBox.getMagazine().getId();
		// Slide delay in milliseconds from the data's time in seconds, so a time of 2.5 gives
		// 2500.
		mTimeMilli = (long) (Double.valueOf(mGalleryActiveData.getTime()) * 1000);
		mGalleryImageDatas = galleryActiveData.getGalleryImageData();

		// Without image data no child views or animators exist, and the matching check there makes
		// visibility changes do nothing.
		if (mGalleryImageDatas != null) {

			isShowAnimation = DeviceUtils.isCurrentHeapSizeOverBorderSize();
			imgViewArray[0] = new GalleryImageViewWithText(context);
			imgViewArray[1] = new GalleryImageViewWithText(context);

			// Slot 0 starts fully transparent; with animation the first loaded image goes into
			// slot 1, which stays opaque, and slot 0 only appears when the first fade runs.
			imgViewArray[0].setAlpha(0);
			mGlideInstance = Glide.with(context, 2);
			initScaleTypes();
			// Slot 0 is added first, so slot 1 is drawn above it until moveFront reorders them.
			addView(imgViewArray[0], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			if (isShowAnimation) {
				addView(imgViewArray[1], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				createAnimators();
			} else {
				imgViewArray[1] = null;
			}
		}
	}

	@Override
	protected boolean isDrawArea(Rect visibleAreaRect, Rect currentElement) {

		// Counts as drawn when the element rectangle overlaps the visible rectangle at all, even
		// partly.
		return currentElement.intersects(visibleAreaRect.left,
				visibleAreaRect.top, visibleAreaRect.right,
				visibleAreaRect.bottom);
	}

	private void initScaleTypes() {

		// Runs while both slots still exist, before slot 1 is dropped when animation is off.
		switch (mGalleryActiveData.getMode()) {
			case GALLERY_MODE_CENTER:
				imgViewArray[0].setScaleType(ImageView.ScaleType.FIT_CENTER);
				imgViewArray[1].setScaleType(ImageView.ScaleType.FIT_CENTER);
				break;
			case GALLERY_MODE_BOTTOM:
				imgViewArray[0].setScaleType(ImageView.ScaleType.FIT_END);
				imgViewArray[1].setScaleType(ImageView.ScaleType.FIT_END);
				break;
			case GALLERY_MODE_CROP:
				imgViewArray[0].setScaleType(ImageView.ScaleType.CENTER_CROP);
				imgViewArray[1].setScaleType(ImageView.ScaleType.CENTER_CROP);
				break;
			case GALLERY_MODE_STRETCH:
				imgViewArray[0].setScaleType(ImageView.ScaleType.FIT_XY);
				imgViewArray[1].setScaleType(ImageView.ScaleType.FIT_XY);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds two sets that each play a 500 ms fade-in and fade-out together: set 0 shows slot 0
	 * and hides slot 1, set 1 does the reverse. Both share the listener that loads the next image
	 * and rearms the timer.
	 */
	private void createAnimators() {

		mAnimatorSet0 = new AnimatorSet();
		mAnimatorSet0.addListener(listener);

		ObjectAnimator animator001 = ObjectAnimator.ofFloat(imgViewArray[0],
				"alpha", 0.0f, 1.0f);
		animator001.setDuration(FADE_DURATION);
		mAnimatorSet0.play(animator001);
		ObjectAnimator animator110 = ObjectAnimator.ofFloat(imgViewArray[1],
				"alpha", 1.0f, 0.0f);
		animator110.setDuration(FADE_DURATION);
		mAnimatorSet0.play(animator110);

		mAnimatorSet1 = new AnimatorSet();
		mAnimatorSet1.addListener(listener);

		ObjectAnimator animator101 = ObjectAnimator.ofFloat(imgViewArray[1],
				"alpha", 0.0f, 1.0f);
		animator101.setDuration(FADE_DURATION);
		mAnimatorSet1.play(animator101);
		ObjectAnimator animator010 = ObjectAnimator.ofFloat(imgViewArray[0],
				"alpha", 1.0f, 0.0f);
		animator010.setDuration(FADE_DURATION);
		mAnimatorSet1.play(animator010);
	}

	private AnimatorSet mAnimatorSet0;
	private AnimatorSet mAnimatorSet1;
	/**
	 * List position of the next image to load; loadImage advances it and wraps it to 0.
	 */
	private int mIndex;
	private final int FADE_DURATION = 500;
	private AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animation) {

			// loadImage flips the slot first, so the next image goes into the slot that has just
			// faded out, ready for the next fade.
			loadImage(false);

			// Restart timer only if element is still visible
			if (mElementVisibilityState)
				mHandler.postDelayed(mRunnable, mTimeMilli);
		}
	};

	@Override
	protected void onChangeElementVisibilityState(boolean fromIsVisible,
			boolean toIsVisible) {

		if (mGalleryImageDatas != null) {

			if (toIsVisible) {
				// With animation the first post fills slot 1 with the current image and the second
				// fills hidden slot 0 with the one after, leaving mCurrentImgIndex at 0 so the
				// first tick fades slot 0 in.
				mHandler.post(() -> {
					loadImage(false);
				});
				if (isShowAnimation) {
					mHandler.post(() -> loadImage(false));
				}
				// The first swap comes one full slide delay after the element is shown.
				mHandler.postDelayed(mRunnable, mTimeMilli);
			} else {
				// Hiding cancels any pending tick and drops both bitmaps; showing again continues
				// from the current mIndex, not from the first image.
				mHandler.removeCallbacks(mRunnable);
				imgViewArray[0].setImageBitmap(null);
				if (imgViewArray[1] != null) {
					imgViewArray[1].setImageBitmap(null);
				}
			}
		}
	}

	/**
	 * With animation the runnable only starts a fade and the listener posts the next tick when the
	 * fade ends, so slides change every delay plus 500 ms; without animation it loads the next
	 * image and reposts itself.
	 */
	private Runnable mRunnable = new Runnable() {
		public void run() {
			if (isShowAnimation) {
				// Re-adding the slot as the last child draws it above the other while it fades in.
				imgViewArray[mCurrentImgIndex].moveFront();

				if (mCurrentImgIndex == 0)
					mAnimatorSet0.start();
				else
					mAnimatorSet1.start();
			} else {
				loadImage(true);
				mHandler.postDelayed(mRunnable, mTimeMilli);
			}
		}
	};

	private void loadImage(boolean isCrossFade) {

		// With animation this alternates 1, 0, 1 and so on, starting at 1 from the initial 0;
		// without animation the result is always 0.
		mCurrentImgIndex = (isShowAnimation && mCurrentImgIndex == 0) ? 1 : 0;

		// Caption layouts for the target slot are rebuilt before its image is requested.
		imgViewArray[mCurrentImgIndex].setTitle(mGalleryImageDatas.get(mIndex)
				.getTitle());
		imgViewArray[mCurrentImgIndex]
				.setDescription(mGalleryImageDatas.get(mIndex)
						.getDescription());

		String fileName;

		fileName = mGalleryImageDatas.get(mIndex).getActiveDataUrl().getPath();

		// The first loads show the image directly, while timer loads without animation use Glide's
		// cross-fade with the same 500 ms.
		if (!isCrossFade) {
			mGlideInstance.load(new GlideImage(fileName, mMagazineId)).into(
					imgViewArray[mCurrentImgIndex]);
		} else {
			mGlideInstance.load(new GlideImage(fileName, mMagazineId))
					.crossFade(FADE_DURATION).into(
							imgViewArray[mCurrentImgIndex]);
		}
		// With three images mIndex goes 0, 1, 2, 0.
		mIndex = ((mIndex + 1) == mGalleryImageDatas.size()) ? 0
				: mIndex + 1;
	}

	/**
	 * Image view that draws a translucent band holding the title above the description, at the
	 * bottom edge of the shown image.
	 */
	private static class GalleryImageViewWithText extends ImageView {

		/**
		 * Raw pixel sizes, since Paint.setTextSize takes pixels.
		 */
		private final int TITLE_TEXT_SIZE = 45;
		private final int DESCRIPTION_TEXT_SIZE = 35;
		private Paint mTransparentPaint;
		private TextPaint mTitlePaint;
		private TextPaint mDescriptionPaint;
		private StaticLayout mTitleTextLayout;
		private StaticLayout mDescriptionTextLayout;

		public GalleryImageViewWithText(Context context) {

			super(context);
			mTransparentPaint = new Paint();
			mTransparentPaint.setColor(getResources().getColor(
					R.color.gallery_text_layout_transparent));
			mTransparentPaint.setStrokeWidth(0f);

			mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			mTitlePaint.setColor(Color.WHITE);
			mTitlePaint.setTextSize(TITLE_TEXT_SIZE);
			mDescriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			mDescriptionPaint.setColor(Color.WHITE);
			mDescriptionPaint.setTextSize(DESCRIPTION_TEXT_SIZE);
		}

		public void setTitle(String title) {

			// Null or empty text removes the title; otherwise the text wraps at the view's width
			// at the time of the call.
			if (TextUtils.isEmpty(title))
				mTitleTextLayout = null;
			else
				mTitleTextLayout = new StaticLayout(title, mTitlePaint,
						getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		}

		public void setDescription(String description) {

			if (TextUtils.isEmpty(description))
				mDescriptionTextLayout = null;
			else
				mDescriptionTextLayout = new StaticLayout(description,
						mDescriptionPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL,
						1.0f, 0.0f, false);
		}

		/**
		 * Removing and re-adding makes this the parent's last child, so it draws on top; a view
		 * without a parent is left alone.
		 */
		public void moveFront() {

			ViewGroup parent = (ViewGroup) getParent();
			if (parent != null) {
				parent.removeView(this);
				parent.addView(this);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {

			super.onDraw(canvas);

			// Nothing extra is drawn until an image is set and at least one of the two texts
			// exists.
			if (getDrawable() == null
					|| (mTitleTextLayout == null && mDescriptionTextLayout == null))
				return;

			int textLayoutHeight = 0;
			if (mDescriptionTextLayout != null) {
				textLayoutHeight += mDescriptionTextLayout.getHeight();
			}
			if (mTitleTextLayout != null) {
				textLayoutHeight += mTitleTextLayout.getHeight();
			}

			Drawable drawable = getDrawable();
			// The band's edges follow the scaled image rather than the view, for the fitting modes
			// the helpers handle.
			int bottom = getImageBottom(canvas,
					drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			int left = getImageLeft(canvas, drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());

			// The band spans from the image's left edge to the canvas right edge and is as tall as
			// both texts together.
			canvas.drawRect(left, bottom - textLayoutHeight,
					canvas.getWidth(), bottom, mTransparentPaint);
			if (mDescriptionTextLayout != null) {
				canvas.save();
				// The description sits at the very bottom and the title stacks above it; both
				// start 10 px inside the left edge.
				int top = bottom - mDescriptionTextLayout.getHeight();
				canvas.translate(left + 10, top);
				mDescriptionTextLayout.draw(canvas);
				canvas.restore();
			}

			if (mTitleTextLayout != null) {
				canvas.save();
				int titleTop = bottom - mTitleTextLayout.getHeight();
				if (mDescriptionTextLayout != null) {
					titleTop -= mDescriptionTextLayout.getHeight();
				}
				canvas.translate(left + 10, titleTop);
				mTitleTextLayout.draw(canvas);
				canvas.restore();
			}
		}

		/**
		 * When the image is proportionally taller than the canvas and fitted (not cropped or
		 * stretched), returns where the image scaled to full height starts: the canvas width minus
		 * its width, halved for FIT_CENTER. Otherwise returns 0. Example: a 1000x500 canvas with a
		 * 400x400 image gives 1000 - 500 = 500 with FIT_END and 250 with FIT_CENTER.
		 */
		private int getImageLeft(Canvas canvas, int imageWidth,
                                 int imageHeight) {

			float factor = (float) imageWidth / canvas.getWidth();
			float imgNeedHeight = factor * canvas.getHeight();
			int left = 0;

			if (imageHeight > imgNeedHeight && getScaleType() != ScaleType.CENTER_CROP && getScaleType() != ScaleType.FIT_XY) {
				factor = (float) imageWidth / imageHeight;
				float imgNeedWidth = factor * canvas.getHeight();

				left = (canvas.getWidth() - (int) imgNeedWidth) / (getScaleType() == ScaleType.FIT_CENTER ? 2 : 1);
			}
			return left;
		}

		/**
		 * Returns the canvas height except for FIT_CENTER, where the image is centred vertically
		 * and its lower edge is half the sum of its scaled height and the canvas height.
		 */
		private int getImageBottom(Canvas canvas, int imageWidth,
                                   int imageHeight) {

			int bottom = canvas.getHeight();
			if (getScaleType() == ScaleType.FIT_CENTER) {
				float factor = (float) imageWidth / imageHeight;
				// A proportionally taller image fills the height.
				float imgNeedHeight = Math.min(canvas.getWidth() / factor, canvas.getHeight());
				// For example, a 1000x500 canvas and a 400x100 image give factor 4, a scaled
				// height of 1000 / 4 = 250 and a bottom of (250 + 500) / 2 = 375.
				bottom = (int) ((imgNeedHeight + canvas.getHeight()) / 2f);
			}
			return bottom;
		}
	}
}
