/*
 * Fetches a Twitter request token on a background thread through TwitterUtils and, when one
 * arrives and the starting context still exists, opens OAuthActivity with the token's
 * authentication URL for a result under TWITTER_REQUEST_CODE.
 */
package com.jaltetix.asynctask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.activity.OAuthActivity;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.constants.TwitterConstants;
import com.jaltetix.utils.TwitterUtils;

import java.lang.ref.WeakReference;

import twitter4j.auth.RequestToken;

public class TwitterAuthenticateTask extends AsyncTask<String, String, RequestToken> {

    /**
     * Held weakly so a pending task does not keep the activity alive.
     */
    private WeakReference<Context> mRefContext;

    public TwitterAuthenticateTask(Context context) {
        mRefContext = new WeakReference<>(context);
    }

    @Override
    protected RequestToken doInBackground(String... params) {
        return TwitterUtils.getInstance().getRequestToken();
    }

    @Override
    protected void onPostExecute(RequestToken requestToken) {
        // A null token ends the flow silently, with no activity started.
        if (requestToken != null) {
            Intent webIntent = new Intent(JaltetixApplication.getContext(),
                    OAuthActivity.class);
            webIntent.putExtra(TwitterConstants.STRING_EXTRA_AUTHENCATION_URL,
                    requestToken.getAuthenticationURL());
            Context context = mRefContext.get();
            // The context must be an Activity because it is cast for startActivityForResult; any
            // other Context throws ClassCastException.
            if (context != null) {
                ((Activity) context).startActivityForResult(webIntent,
                        JaltetixConsts.TWITTER_REQUEST_CODE);
            }
        }
    }
}
