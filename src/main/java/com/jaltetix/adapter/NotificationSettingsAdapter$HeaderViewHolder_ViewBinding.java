/*
 * Binds the header text view of a notification settings header into
 * NotificationSettingsAdapter.HeaderViewHolder and clears it on unbind. The lookup fails if the
 * view is missing or is not a CustomFontTextView. Unbinding twice throws, because the first call
 * clears the stored target.
 */
package com.jaltetix.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jaltetix.R;
import com.jaltetix.customview.customfont.CustomFontTextView;

public class NotificationSettingsAdapter$HeaderViewHolder_ViewBinding implements Unbinder {
  private NotificationSettingsAdapter.HeaderViewHolder target;

  @UiThread
  public NotificationSettingsAdapter$HeaderViewHolder_ViewBinding(NotificationSettingsAdapter.HeaderViewHolder target,
      View source) {
    this.target = target;

    target.headerText = Utils.findRequiredViewAsType(source, R.id.header_text, "field 'headerText'", CustomFontTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NotificationSettingsAdapter.HeaderViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.headerText = null;
  }
}
