/*
 * Binds a ThumbnailShareFragment's layout to its fields and sends taps on three views to its
 * onImageClicked handler. The constructor looks up each required view in the source view, assigns
 * the fields and attaches listeners. It keeps each clicked view so that unbind can detach its
 * listener. Calling unbind clears the target's fields and those listeners, and it may run only
 * once.
 */
package com.jaltetix.fragment.reader;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jaltetix.R;

public class ThumbnailShareFragment_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, so a null value marks the bindings as already released.
   */
  private ThumbnailShareFragment target;

  /**
   * Keeps the page_left view so that unbind can remove its click listener.
   */
  private View view2131689790;

  private View view2131689791;

  private View view2131689785;

  @UiThread
  public ThumbnailShareFragment_ViewBinding(final ThumbnailShareFragment target, View source) {
    this.target = target;

    View view;
    target.headerImageView = Utils.findRequiredViewAsType(source, R.id.header, "field 'headerImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.page_left, "field 'leftImageView' and method 'onImageClicked'");
    target.leftImageView = Utils.castView(view, R.id.page_left, "field 'leftImageView'", ImageView.class);
    view2131689790 = view;
    // The debouncing listener drops taps that follow too closely on a tap already being handled,
    // so one quick double tap calls onImageClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.page_right, "field 'rightImageView' and method 'onImageClicked'");
    target.rightImageView = Utils.castView(view, R.id.page_right, "field 'rightImageView'", ImageView.class);
    view2131689791 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageClicked(p0);
      }
    });
    target.anchorView = Utils.findRequiredView(source, R.id.anchor, "field 'anchorView'");
    // This view gets a click binding but no field, so only view2131689785 keeps a reference to it
    // for unbind.
    view = Utils.findRequiredView(source, R.id.header_image_layout, "method 'onImageClicked'");
    view2131689785 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onImageClicked(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ThumbnailShareFragment target = this.target;
    // A second unbind fails here before any field is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerImageView = null;
    target.leftImageView = null;
    target.rightImageView = null;
    target.anchorView = null;

    // Clears the listeners so that the anonymous classes, which capture target, no longer hold the
    // fragment.
    view2131689790.setOnClickListener(null);
    view2131689790 = null;
    view2131689791.setOnClickListener(null);
    view2131689791 = null;
    view2131689785.setOnClickListener(null);
    view2131689785 = null;
  }
}
