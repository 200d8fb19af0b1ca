package com.jaltetix.loader;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/**
 * Registers a {@link RetrofitLoader} with a screen's LoaderManager and hands each result to a
 * {@link LoaderCallback}.
 */
public final class RetrofitLoaderManager {

    private RetrofitLoaderManager() {
    }

    /**
     * Starts {@code loader} under {@code id}, or reconnects to the loader already registered under
     * it (which then delivers its kept result again).
     */
    public static <D, R> void init(LoaderManager manager, int id, final RetrofitLoader<D, R> loader,
                                   final LoaderCallback<D> callback) {
        manager.initLoader(id, null, new LoaderManager.LoaderCallbacks<RetrofitLoader.Result<D>>() {
            @Override
            public Loader<RetrofitLoader.Result<D>> onCreateLoader(int loaderId, Bundle args) {
                return loader;
            }

            @Override
            public void onLoadFinished(Loader<RetrofitLoader.Result<D>> finishedLoader, RetrofitLoader.Result<D> result) {
                result.deliverTo(callback);
            }

            @Override
            public void onLoaderReset(Loader<RetrofitLoader.Result<D>> resetLoader) {
                // the loader drops its own result on reset; this side keeps no copy
            }
        });
    }
}
