/*
 * Binds the single-page holder. It finds the item container, thumbnail, page label and selection
 * overlay by id under source, and attaches a debounced click forwarder to the container. The
 * unbind method clears the holder's fields and then the listener.
 */
package com.jaltetix.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jaltetix.R;

public class NumberedAdapter$ViewHolderSingle_ViewBinding implements Unbinder {
  private NumberedAdapter.ViewHolderSingle target;

  private View itemClickView;

  @UiThread
  public NumberedAdapter$ViewHolderSingle_ViewBinding(
      final NumberedAdapter.ViewHolderSingle target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the mItemLayout field and the onClick binding, so the container is
    // the only click source in this holder.
    view = Utils.findRequiredView(source, R.id.layout_item, "field 'mItemLayout' and method 'onClick'");
    target.mItemLayout = Utils.castView(view, R.id.layout_item, "field 'mItemLayout'", RelativeLayout.class);
    itemClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mIvSmallPage = Utils.findRequiredViewAsType(source, R.id.iv_small_page, "field 'mIvSmallPage'", ImageView.class);
    target.mTvPageNumber = Utils.findRequiredViewAsType(source, R.id.tv_page_number, "field 'mTvPageNumber'", TextView.class);
    target.mSelectedLayout = Utils.findRequiredView(source, R.id.layout_selected, "field 'mSelectedLayout'");
  }

  @Override
  @CallSuper
  public void unbind() {
    NumberedAdapter.ViewHolderSingle target = this.target;
    // The target is cleared before the fields, so any later unbind trips this guard and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mItemLayout = null;
    target.mIvSmallPage = null;
    target.mTvPageNumber = null;
    target.mSelectedLayout = null;

    itemClickView.setOnClickListener(null);
    itemClickView = null;
  }
}
