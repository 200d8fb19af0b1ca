/*
 * Binds the cover image and the overlay view of a magazine issue row into
 * MagazineIssueAdapter.MagazineViewHolder, and clears them again. The constructor fails if either
 * view is missing or if the cover is not an AspectRatioImageview. unbind throws if the bindings
 * were already cleared.
 */
package com.jaltetix.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jaltetix.R;
import com.jaltetix.customview.AspectRatioImageview;

public class MagazineIssueAdapter$MagazineViewHolder_ViewBinding implements Unbinder {
  private MagazineIssueAdapter.MagazineViewHolder target;

  @UiThread
  public MagazineIssueAdapter$MagazineViewHolder_ViewBinding(MagazineIssueAdapter.MagazineViewHolder target,
      View source) {
    this.target = target;

    target.cover = Utils.findRequiredViewAsType(source, R.id.iv_cover, "field 'cover'", AspectRatioImageview.class);
    // The overlay is bound as a plain View, so there is no type check for it.
    target.transparent = Utils.findRequiredView(source, R.id.view_transparent_cover, "field 'transparent'");
  }

  @Override
  @CallSuper
  public void unbind() {
    MagazineIssueAdapter.MagazineViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cover = null;
    target.transparent = null;
  }
}
