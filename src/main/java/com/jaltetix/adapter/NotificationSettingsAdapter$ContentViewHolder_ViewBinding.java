/*
 * Binds the title, description and toggle button of a notification settings row into
 * NotificationSettingsAdapter.ContentViewHolder, and releases them. The constructor looks up each
 * view by id and type in the row view and fails if one is missing. unbind nulls the fields and the
 * stored target, and a second call throws because the target is already null.
 */
package com.jaltetix.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jaltetix.R;
import com.jaltetix.customview.ToggleButton;

public class NotificationSettingsAdapter$ContentViewHolder_ViewBinding implements Unbinder {
  private NotificationSettingsAdapter.ContentViewHolder target;

  @UiThread
  public NotificationSettingsAdapter$ContentViewHolder_ViewBinding(NotificationSettingsAdapter.ContentViewHolder target,
      View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.tv_notification_title, "field 'title'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.tv_notification_desc, "field 'description'", TextView.class);
    // The layout must use the app's own ToggleButton class here, or the type check fails.
    target.toggleButton = Utils.findRequiredViewAsType(source, R.id.toggle_button, "field 'toggleButton'", ToggleButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NotificationSettingsAdapter.ContentViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.description = null;
    target.toggleButton = null;
  }
}
