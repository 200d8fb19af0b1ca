/*
 * Turns a view's global-layout callbacks into an Observable that emits the listener itself on
 * every layout pass, plus once right after subscribing. Each subscription adds its own listener
 * and removes it again on unsubscribe.
 */
package com.jaltetix.rx;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;

import com.jakewharton.rxbinding.internal.Preconditions;

import rx.Observable;
import rx.Subscriber;
import rx.android.MainThreadSubscription;

public class RxGlobalListener implements Observable.OnSubscribe<ViewTreeObserver.OnGlobalLayoutListener> {

    private View mView;

    private RxGlobalListener(View view) {
        mView = view;
    }

    @Override
    public void call(final Subscriber<? super ViewTreeObserver.OnGlobalLayoutListener> subscriber) {
        // Subscribing must happen on the UI thread; the check throws otherwise.
        Preconditions.checkUiThread();

        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A layout pass that arrives after unsubscription is dropped rather than emitted.
                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(this);
                }
            }
        };

        // The removal is attached before the listener is added, and MainThreadSubscription runs
        // onUnsubscribe on the main thread.
        subscriber.add(new MainThreadSubscription() {
            @Override
            protected void onUnsubscribe() {
                mView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        });

        mView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Emit initial state.
        layoutListener.onGlobalLayout();
    }

    @CheckResult
    @NonNull
    public static Observable<ViewTreeObserver.OnGlobalLayoutListener> createFrom(@NonNull View view) {
        Preconditions.checkNotNull(view, "mView == null");
        return Observable.create(new RxGlobalListener(view));
    }
}
