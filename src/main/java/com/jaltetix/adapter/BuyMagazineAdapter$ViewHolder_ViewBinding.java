/*
 * Wires the three views of a subscription row into a BuyMagazineAdapter.ViewHolder and later
 * releases them. The constructor finds each view by id in the source view and stores it on the
 * holder, and it fails if a view is missing or has another type. unbind nulls the stored target
 * and the holder's fields, so it can run only once per binding.
 */
package com.jaltetix.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jaltetix.R;

public class BuyMagazineAdapter$ViewHolder_ViewBinding implements Unbinder {
  private BuyMagazineAdapter.ViewHolder target;

  @UiThread
  public BuyMagazineAdapter$ViewHolder_ViewBinding(BuyMagazineAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.checkbox = Utils.findRequiredViewAsType(source, R.id.checkbox_subscription, "field 'checkbox'", AppCompatCheckBox.class);
    target.durationName = Utils.findRequiredViewAsType(source, R.id.tv_duration, "field 'durationName'", TextView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.tv_price, "field 'price'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BuyMagazineAdapter.ViewHolder target = this.target;
    // A second unbind finds the target already null and throws instead of clearing the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.checkbox = null;
    target.durationName = null;
    target.price = null;
  }
}
