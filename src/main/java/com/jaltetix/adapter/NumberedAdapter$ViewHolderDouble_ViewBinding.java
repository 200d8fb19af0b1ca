/*
 * Wires a double-page holder to the views of its inflated item. The constructor looks up each
 * required id under source, casts it to the field's type and stores it on the holder, and unbind
 * undoes all of it. ButterKnife.bind in the holder's constructor creates this binding, so every
 * field is set before that constructor returns. The two page containers are both view fields and
 * click sources, and their listeners forward to the holder's one onClick, which tells the pages
 * apart by the view passed in.
 */
package com.jaltetix.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jaltetix.R;

public class NumberedAdapter$ViewHolderDouble_ViewBinding implements Unbinder {
  /**
   * Held only until unbind; a null here marks the binding as cleared.
   */
  private NumberedAdapter.ViewHolderDouble target;

  /**
   * Kept apart from the holder's field so unbind can still detach the click listener after it has
   * cleared that field.
   */
  private View item1ClickView;

  private View item2ClickView;

  @UiThread
  public NumberedAdapter$ViewHolderDouble_ViewBinding(final NumberedAdapter.ViewHolderDouble target,
      View source) {
    this.target = target;

    View view;
    target.mNumbersLayout = Utils.findRequiredViewAsType(source, R.id.layout_number, "field 'mNumbersLayout'", LinearLayout.class);
    target.mCoversLayout = Utils.findRequiredViewAsType(source, R.id.layout_covers, "field 'mCoversLayout'", LinearLayout.class);
    // Looked up as a plain View first so the same reference can be cast into the field and also
    // receive the listener; a missing id throws with the quoted description in the message.
    view = Utils.findRequiredView(source, R.id.layout_item1, "field 'mItem1Layout' and method 'onClick'");
    target.mItem1Layout = Utils.castView(view, R.id.layout_item1, "field 'mItem1Layout'", RelativeLayout.class);
    item1ClickView = view;
    // The debouncing listener ignores further clicks until its posted re-enable runs on the main
    // thread, so a fast double tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_item2, "field 'mItem2Layout' and method 'onClick'");
    target.mItem2Layout = Utils.castView(view, R.id.layout_item2, "field 'mItem2Layout'", RelativeLayout.class);
    item2ClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.mSelectedLeftLayout = Utils.findRequiredView(source, R.id.layout_selected_left, "field 'mSelectedLeftLayout'");
    target.mSelectedRightLayout = Utils.findRequiredView(source, R.id.layout_selected_right, "field 'mSelectedRightLayout'");
    target.mSelectedDoubleLayout = Utils.findRequiredView(source, R.id.layout_selected_double, "field 'mSelectedDoubleLayout'");
    target.mIvSmallPage1 = Utils.findRequiredViewAsType(source, R.id.iv_small_page_1, "field 'mIvSmallPage1'", ImageView.class);
    target.mIvSmallPage2 = Utils.findRequiredViewAsType(source, R.id.iv_small_page_2, "field 'mIvSmallPage2'", ImageView.class);
    target.mTvPageNumber1 = Utils.findRequiredViewAsType(source, R.id.tv_page_number_1, "field 'mTvPageNumber1'", TextView.class);
    target.mTvPageNumber2 = Utils.findRequiredViewAsType(source, R.id.tv_page_number_2, "field 'mTvPageNumber2'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NumberedAdapter.ViewHolderDouble target = this.target;
    // A second unbind throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNumbersLayout = null;
    target.mCoversLayout = null;
    target.mItem1Layout = null;
    target.mItem2Layout = null;
    target.mSelectedLeftLayout = null;
    target.mSelectedRightLayout = null;
    target.mSelectedDoubleLayout = null;
    target.mIvSmallPage1 = null;
    target.mIvSmallPage2 = null;
    target.mTvPageNumber1 = null;
    target.mTvPageNumber2 = null;

    // Removing the listeners drops the anonymous classes that capture target, so the views no
    // longer reach the holder.
    item1ClickView.setOnClickListener(null);
    item1ClickView = null;
    item2ClickView.setOnClickListener(null);
    item2ClickView = null;
  }
}
