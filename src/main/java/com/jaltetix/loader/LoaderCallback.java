package com.jaltetix.loader;

/**
 * What a {@link RetrofitLoader} delivers through {@link RetrofitLoaderManager}: the response body,
 * or the reason there is none.
 */
public interface LoaderCallback<D> {
    /** The body of a successful response; never null. */
    void onSuccess(D result);

    /** A thrown exception, an unsuccessful HTTP status or an empty body. */
    void onFailure(Exception ex);
}
