/*
 * Binds the three views of a tablet list row into a MultiSetViewHolder by resource id, and later
 * clears them. The constructor must run first. unbind then nulls each field and drops the target,
 * so calling unbind a second time finds no target and throws IllegalStateException.
 */
package com.jaltetix.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jaltetix.R;
import com.jaltetix.customview.AspectRatioImageview;

public class MultiSetFragment$RecyclerAdapter$MultiSetViewHolder_ViewBinding implements Unbinder {
  private MultiSetFragment.RecyclerAdapter.MultiSetViewHolder target;

  @UiThread
  public MultiSetFragment$RecyclerAdapter$MultiSetViewHolder_ViewBinding(MultiSetFragment.RecyclerAdapter.MultiSetViewHolder target,
      View source) {
    this.target = target;

    // Each required lookup throws, naming the field, when the row layout lacks that id, so no
    // field is left silently null.
    target.coverImageView = Utils.findRequiredViewAsType(source, R.id.iv_cover, "field 'coverImageView'", AspectRatioImageview.class);
    target.tintView = Utils.findRequiredView(source, R.id.view_transparent_cover, "field 'tintView'");
    target.container = Utils.findRequiredView(source, R.id.item_container_layout, "field 'container'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MultiSetFragment.RecyclerAdapter.MultiSetViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.coverImageView = null;
    target.tintView = null;
    target.container = null;
  }
}
