/*
 * Reports whether the active network, taken from the application context's ConnectivityManager, is
 * connected or still connecting. With no active network it returns false.
 */
package com.jaltetix.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltetix.JaltetixApplication;

public final class NetworkUtils {

    public static boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) JaltetixApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
  }
}
