package com.jaltetix.utils.metrics;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jaltetix.JaltetixApplication;

/**
 * class DeviceMetricsUtils.
 */
public class DeviceMetricsUtils {

	/**
	 * Gets the device default orientation.
	 *
	 * @return the device default orientation
	 */
	public static int getDeviceDefaultOrientation() {

		WindowManager windowManager = (WindowManager) JaltetixApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
		Configuration config = JaltetixApplication.getContext().getResources().getConfiguration();

		int rotation = windowManager.getDefaultDisplay().getRotation();

		// Landscape at rotation 0/180, or portrait at 90/270, means the natural orientation is
		// landscape. Every other case, including an undefined orientation, reports portrait.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			return Configuration.ORIENTATION_LANDSCAPE;
		} else {
			return Configuration.ORIENTATION_PORTRAIT;
		}
	}

	// return android width and android height in px
	/**
	 * Gets the device display metrics.
	 *
	 * @return the device display metrics
	 */
	public static Point getDeviceDisplayMetrics() {
		// Size in pixels of the default display, read through the application context.
		WindowManager wm = (WindowManager) JaltetixApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		return size;
	}

	/**
	 * Gets the display width.
	 *
	 * @return the display width
	 */
	public static int getDisplayWidth() {
		return getDeviceDisplayMetrics().x;
	}

	/**
	 * Gets the display height minus status action.
	 *
	 * @return the display height minus status action
	 */
	public static int getDisplayHeightMinusStatusAction() {
		// For example, a height of 1920 px with a 72 px status bar and a 168 px action bar gives
		// 1680.
		return getDeviceDisplayMetrics().y - getStatusBarHeight() - getActionBarHeight();
	}

	/**
	 * Gets the display height minus status.
	 *
	 * @return the display height minus status
	 */
	public static int getDisplayHeightMinusStatus() {
		return getDeviceDisplayMetrics().y - getStatusBarHeight();
	}

	/**
	 * Gets the status bar height.
	 *
	 * @return the status bar height
	 */
	public static int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform dimen by name. An id of 0 means it was not found, and the result
		// is then 0.
		int resourceId = JaltetixApplication.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = JaltetixApplication.getContext().getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Gets the navigation bar height.
	 *
	 * @param deviceOrientation the device orientation
	 * @return the navigation bar height
	 */
	public static int getNavigationBarHeight(int deviceOrientation) {
		int result = 0;
		// Any value other than Configuration.ORIENTATION_PORTRAIT, undefined included, selects the
		// landscape dimension.
		int resourceId = JaltetixApplication.getContext().getResources()
				.getIdentifier(deviceOrientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
		if (resourceId > 0) {
			result = JaltetixApplication.getContext().getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Gets the action bar height.
	 *
	 * @return the action bar height
	 */
	public static int getActionBarHeight() {
		int actionBarSize;

		// Reads from the application context's theme, not from any activity theme.
		TypedArray styledAttributes = JaltetixApplication.getContext().getTheme()
				.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });

		// Falls back to 0 if the attribute is missing. The cast truncates fractional pixels.
		actionBarSize = (int) styledAttributes.getDimension(0, 0);

		// Must run only after the value has been read, because the array cannot be used after
		// recycling.
		styledAttributes.recycle();

		return actionBarSize;
	}

	/**
	 * Checks if is tablet.
	 *
	 * @return true, if is tablet
	 */
	public static boolean isTablet() {
		// The mask isolates the size bits that screenLayout packs in with other flags. Both LARGE
		// and XLARGE count as tablet.
		return (JaltetixApplication.getContext().getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Checks if is phone.
	 *
	 * @return true, if is phone
	 */
	public static boolean isPhone() {
		return !isTablet();
	}

	/**
	 * Measure text view height.
	 *
	 * @param textView the text view
	 * @return the int
	 */
	public static int getTextViewHeight(TextView textView) {
		WindowManager wm = (WindowManager) textView.getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int deviceWidth = size.x;

		// Width is capped at the full display width and height is unbounded. This only measures
		// the view and does not lay it out.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(deviceWidth, View.MeasureSpec.AT_MOST);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		textView.measure(widthMeasureSpec, heightMeasureSpec);
		return textView.getMeasuredHeight();
	}

	/**
	 * Gets the dPI.
	 *
	 * @param pixel the pixel
	 * @param displayMetrics the display metrics
	 * @return the dPI
	 */
	public static int getDPI(int pixel, DisplayMetrics displayMetrics) {
		// Integer math multiplies before dividing to keep precision. For example, 10 at 480 dpi
		// gives 30. Very large inputs overflow int.
		return displayMetrics.densityDpi * pixel / DisplayMetrics.DENSITY_DEFAULT;
	}

	/**
	 * Dp to px.
	 *
	 * @param dp the dp
	 * @return the float
	 */
	public static float dpToPx(int dp) {
		// Uses the system display metrics, not the app's. For example, 8 dp at density 2.0 gives
		// 16.0 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
	}

}
