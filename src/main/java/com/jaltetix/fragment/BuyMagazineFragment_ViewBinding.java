/*
 * Binds BuyMagazineFragment's price label, subscription list and purchase button to views found in
 * the source view, and undoes that in unbind. Each lookup is required and throws if its view is
 * absent. Purchase button clicks go through a debouncing listener to the fragment's
 * onButtonClicked.
 */
package com.jaltetix.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jaltetix.R;

public class BuyMagazineFragment_ViewBinding implements Unbinder {
    private BuyMagazineFragment target;

    private View btnPurchase;

    @UiThread
    public BuyMagazineFragment_ViewBinding(final BuyMagazineFragment target, View source) {
        this.target = target;

        target.priceLabel = Utils.findRequiredView(source, R.id.header_label_price, "field 'priceLabel'");
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv_subscription, "field 'recyclerView'", RecyclerView.class);
        View view = Utils.findRequiredView(source, R.id.btn_purchase, "method 'onButtonClicked'");
        btnPurchase = view;
        // Debouncing drops taps that arrive in quick succession, so a burst of taps yields one
        // onButtonClicked call.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onButtonClicked(p0);
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        BuyMagazineFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing the target first makes a second unbind throw at the check above instead of
        // touching views that are already cleared.
        this.target = null;

        target.priceLabel = null;
        target.recyclerView = null;

        btnPurchase.setOnClickListener(null);
        btnPurchase = null;
    }
}
