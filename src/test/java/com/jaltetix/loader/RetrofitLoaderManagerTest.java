/*
 * Runs a RetrofitLoader subclass through RetrofitLoaderManager on a fresh activity and records
 * which callback fires: onSuccess gives the body, and onFailure gives the exception. A hand-made
 * DialogFragmentListener collects every page or dialog the loader asks to show, so the update
 * header can be checked without a real host. Each load builds its own activity and polls the main
 * looper until a result arrives.
 */
package com.jaltetix.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.jaltetix.datastorage.SharedPreferenceUtils;
import com.jaltetix.fragment.UpdateFragment;
import com.jaltetix.interfaces.DialogFragmentListener;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Headers;
import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The loaders of the issue and set lists (MultiSetFragment, IssuesTabFragment): what reaches the
 * screen, and the update prompt a response can ask for.
 */
@RunWith(RobolectricTestRunner.class)
public class RetrofitLoaderManagerTest {

    /**
     * Filled by both addDialogFragment and showDialog and emptied by removeDialogFragment, so its
     * size counts what the loader asked to show.
     */
    private final List<Fragment> mShownPages = new ArrayList<>();
    private final DialogFragmentListener mHost = new DialogFragmentListener() {
        @Override
        public void addDialogFragment(Fragment fragment, int direction, boolean isAddToBackStack) {
            mShownPages.add(fragment);
        }

        @Override
        public void removeDialogFragment() {
            mShownPages.clear();
        }

        @Override
        public void showDialog(DialogFragment fragment) {
            mShownPages.add(fragment);
        }
    };

    /** Answers with the given response, or fails as a dropped connection when there is none. */
    private static class FixedLoader extends RetrofitLoader<String, Response<String>> {
        FixedLoader(Context context, Response<String> response, DialogFragmentListener listener) {
            super(context, response, listener);
        }

        @Override
        public Response<String> call(Response<String> response) throws Exception {
            if (response == null) {
                throw new IOException("connection dropped");
            }
            return response;
        }
    }

    /** The body handed to onSuccess, or the exception handed to onFailure. */
    private Object load(Response<String> response) throws Exception {
        // A new activity per load gives a fresh loader manager, so reusing loader id 1 does not
        // hand back an earlier loader's result.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AtomicReference<Object> result = new AtomicReference<>();
        RetrofitLoaderManager.init(activity.getSupportLoaderManager(), 1, new FixedLoader(activity, response, mHost),
                new LoaderCallback<String>() {
                    @Override
                    public void onSuccess(String body) {
                        result.set(body);
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        result.set(ex);
                    }
                });
        // Up to 300 rounds of 10 ms, about 3 s; if nothing arrives, null is returned and the
        // caller's assertions fail.
        for (int i = 0; i < 300 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void onlyASuccessfulResponseWithABodyReachesTheScreen() throws Exception {
        assertEquals("sets", load(Response.success("sets")));
        // An HTTP 500 and a success with a null body both reach onFailure, leaving a successful
        // response with a body as the only case that reaches onSuccess.
        assertTrue(load(Response.<String>error(500, ResponseBody.create(null, "down"))) instanceof Exception);
        assertTrue(load(Response.<String>success(null)) instanceof Exception);
        // The IOException thrown by call arrives at onFailure as that same type.
        assertTrue(load(null) instanceof IOException);
    }

    @Test
    public void updateStateOfTheResponseShowsTheUpdatePage() throws Exception {
        load(Response.success("sets", Headers.of(RetrofitCallback.HEADER_UPDATE_STATE, "required")));
        // A required update opens exactly one page, and it is an UpdateFragment.
        assertEquals(1, mShownPages.size());
        assertTrue(mShownPages.get(0) instanceof UpdateFragment);

        mShownPages.clear();
        load(Response.success("sets", Headers.of(RetrofitCallback.HEADER_UPDATE_STATE, "none")));
        // a closable prompt waits for the time UpdateFragment stored when it was put away
        SharedPreferenceUtils.storeLongInPreference("UPDATE_DISPLAY_TIME", System.currentTimeMillis() + 60000);
        load(Response.success("sets", Headers.of(RetrofitCallback.HEADER_UPDATE_STATE, "available")));
        // With the stored time a minute ahead, the available state shows nothing.
        assertTrue(mShownPages.isEmpty());
    }
}
