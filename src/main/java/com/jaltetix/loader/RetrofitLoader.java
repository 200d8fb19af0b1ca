package com.jaltetix.loader;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import com.jaltetix.interfaces.DialogFragmentListener;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;

import retrofit2.Response;

/**
 * A loader that runs one blocking Retrofit call ({@link #call(Object)}) off the main thread and
 * keeps its outcome, so a recreated screen gets the same result again without a new request.
 * A response that arrives while a host is set goes through the same update check as
 * {@link RetrofitCallback}.
 *
 * @param <D> the response body type
 * @param <R> the API the call is made on, e.g. RemoteApiManager
 */
public abstract class RetrofitLoader<D, R> extends AsyncTaskLoader<RetrofitLoader.Result<D>> {

    private final R mApi;
    @Nullable
    private final DialogFragmentListener mDialogFragmentListener;
    private Result<D> mResult;

    public RetrofitLoader(Context context, R api, @Nullable DialogFragmentListener listener) {
        super(context);
        mApi = api;
        mDialogFragmentListener = listener;
    }

    /** Makes the request; runs on a background thread, so it may block (e.g. {@code call.execute()}). */
    public abstract Response<D> call(R api) throws Exception;

    @Override
    public Result<D> loadInBackground() {
        try {
            return new Result<>(call(mApi), null);
        } catch (Exception e) {
            return new Result<>(null, e);
        }
    }

    @Override
    public void deliverResult(Result<D> result) {
        if (isReset()) {
            return;
        }
        boolean isNew = result != mResult;
        mResult = result;
        if (isNew && result.mResponse != null) {
            RetrofitCallback.showUpdatePrompt(result.mResponse, mDialogFragmentListener, null);
        }
        if (isStarted()) {
            super.deliverResult(result);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mResult = null;
    }

    /** The outcome of one load: a response, or the exception that stopped it. */
    public static final class Result<D> {
        private final Response<D> mResponse;
        private final Exception mException;

        Result(Response<D> response, Exception exception) {
            mResponse = response;
            mException = exception;
        }

        /** Hands the outcome to {@code callback}: the body of a successful response, else a failure. */
        void deliverTo(LoaderCallback<D> callback) {
            if (mException != null) {
                callback.onFailure(mException);
            } else if (mResponse == null || !mResponse.isSuccessful()) {
                callback.onFailure(new Exception("HTTP " + (mResponse == null ? "no response" : mResponse.code())));
            } else if (mResponse.body() == null) {
                callback.onFailure(new Exception("HTTP " + mResponse.code() + " with an empty body"));
            } else {
                callback.onSuccess(mResponse.body());
            }
        }
    }
}
