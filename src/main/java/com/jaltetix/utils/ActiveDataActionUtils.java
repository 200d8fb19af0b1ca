package com.jaltetix.utils;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.jaltetix.constants.ActiveDataType;

/**
 * class ActiveDataActionUtils.
 */
public final class ActiveDataActionUtils {

	/** The Custom tabs client. */
	private CustomTabsClient mCustomTabsClient;

	/** The m custom tabs session. */
	private CustomTabsSession mCustomTabsSession;

	/**
	 * Popup online video.
	 *
	 * @param link
	 *            the link
	 * @param appContext
	 *            the app context
	 * @param activeDataType
	 *            the active data type
	 */
	public void popupOnlineVideo(String link, Context appContext, int activeDataType) {
		// Everything up to and including the first colon is dropped. With no colon, indexOf gives
		// -1, so the whole string is kept. For example, "x:abc" becomes "abc".
		link = link.substring(link.indexOf(":") + 1);
		// Type 5 opens YouTube and type 6 opens Vimeo. Any other type does nothing.
		switch (activeDataType) {
		case ActiveDataType.HOTSPOT_POPUP_YOUTUBE:
			showYoutube(appContext, link);
			break;
		case ActiveDataType.HOTSPOT_POPUP_VIMEO:
			showVimeo(appContext, link);
			break;
		default:
			break;
		}
	}

	/**
	 * Show youtube.
	 *
	 * @param appContext
	 *            the app context
	 * @param youtubeItemId
	 *            the youtube item id
	 */
	private void showYoutube(Context appContext, String youtubeItemId) {
		// The id is appended without encoding, so it must already be a bare video id.
		String url = "https://www.youtube.com/watch?v=" + youtubeItemId;
		popupVideo(url, appContext);

	}

	/**
	 * Show vimeo.
	 *
	 * @param context
	 *            the context
	 * @param vimeoItemId
	 *            the vimeo item id
	 */
	private void showVimeo(Context context, String vimeoItemId) {
		String url = "http://player.vimeo.com/video/" + vimeoItemId + "?rel=0";
		popupVideo(url, context);
	}

	/**
	 * Popup video.
	 *
	 * @param url
	 *            the url
	 * @param context
	 *            the context
	 */
	private void popupVideo(String url, Context context) {

		// The callbacks write the instance fields, so they hold the client and session from the
		// most recent connection.
		CustomTabsServiceConnection customTabsServiceConnection = new CustomTabsServiceConnection() {
			// Called when the service is connected
			@Override
			public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
				// mCustomTabsClient is used to create a new session
				mCustomTabsClient = client;
				// Flags value 0 requests no special warmup behaviour.
				mCustomTabsClient.warmup(0L);
				mCustomTabsSession = mCustomTabsClient.newSession(null);
				// Warmed up and the session made, the binding is let go, so none piles up per call.
				context.unbindService(this);
			}

			// Called when the service is disconnected
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mCustomTabsClient = null;
			}
		};

		// Binding is asynchronous. The builder below reads mCustomTabsSession as it stands now:
		// set by an earlier connection, or null if none has connected yet.
		CustomTabsClient.bindCustomTabsService(context, "com.android.chrome", customTabsServiceConnection);
		CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(mCustomTabsSession).setShowTitle(true)
				.build();
		customTabsIntent.launchUrl(context, Uri.parse(url));
	}

}
