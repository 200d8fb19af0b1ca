/*
 * Binds an IssuesTabFragment to its inflated layout. The constructor finds each required view
 * under the source view, casts it and stores it on the target. It attaches debounced click
 * listeners that forward to onButtonsPressed or onBannerClicked, and it reads one color and one
 * pixel size from resources. unbind undoes this by clearing the target's view fields and the four
 * listeners. A second unbind throws IllegalStateException.
 */
package com.jaltetix.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jaltetix.R;
import com.jaltetix.customview.viewpagerindicator.CircleRecyclerViewIndicator;

public class IssuesTabFragment_ViewBinding implements Unbinder {
  private IssuesTabFragment target;

  /**
   * The four clickable views are kept here so unbind can still reach them and remove their
   * listeners after the target's own fields have been nulled.
   */
  private View view2131362017;

  private View view2131362114;

  private View view2131361884;

  private View view2131361828;

  @UiThread
  public IssuesTabFragment_ViewBinding(final IssuesTabFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws instead of returning null when the id is missing from source, and
    // the description string names the field and handler in that error.
    view = Utils.findRequiredView(source, R.id.view_image, "field 'cover' and method 'onButtonsPressed'");
    target.cover = Utils.castView(view, R.id.view_image, "field 'cover'", ImageView.class);
    view2131362017 = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so one tap cannot run the handler twice
    // in quick succession.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The clicked view is passed on because cover, btnRead and subscribeButton all share this
        // one handler, which must tell them apart by the view it receives.
        target.onButtonsPressed(p0);
      }
    });
    target.layoutContent = Utils.findRequiredViewAsType(source, R.id.layout_content, "field 'layoutContent'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.btn_read, "field 'btnRead' and method 'onButtonsPressed'");
    target.btnRead = Utils.castView(view, R.id.btn_read, "field 'btnRead'", Button.class);
    view2131361828 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonsPressed(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_subscribe, "field 'subscribeButton' and method 'onButtonsPressed'");
    target.subscribeButton = Utils.castView(view, R.id.btn_subscribe, "field 'subscribeButton'", Button.class);
    view2131361884 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonsPressed(p0);
      }
    });
    target.magazineTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'magazineTitle'", TextView.class);
    target.magazineDate = Utils.findRequiredViewAsType(source, R.id.tv_date, "field 'magazineDate'", TextView.class);
    target.magazineDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'magazineDescription'", TextView.class);
    target.recycler = Utils.findRequiredViewAsType(source, R.id.rv_featured, "field 'recycler'", RecyclerView.class);
    target.allIssuesTextView = Utils.findRequiredViewAsType(source, R.id.tv_issues_title, "field 'allIssuesTextView'", TextView.class);
    target.indicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'indicator'", CircleRecyclerViewIndicator.class);
    view = Utils.findRequiredView(source, R.id.banner_wrapper, "field 'banner' and method 'onBannerClicked'");
    target.banner = Utils.castView(view, R.id.banner_wrapper, "field 'banner'", ImageView.class);
    view2131362114 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Unlike the other three listeners, the banner handler takes no view argument.
        target.onBannerClicked();
      }
    });
    target.magazineDescriptionLayout = Utils.findRequiredViewAsType(source, R.id.magazine_description, "field 'magazineDescriptionLayout'", ViewGroup.class);
    // The color and dimension are resolved through the source view's context, so they follow that
    // context's theme and screen density. getDimensionPixelSize returns whole pixels.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.blurTransparent = ContextCompat.getColor(context, R.color.blur_transparent);
    target.recyclerItemMargin = res.getDimensionPixelSize(R.dimen.redesign_recycle_margin);
  }

  @Override
  @CallSuper
  public void unbind() {
    IssuesTabFragment target = this.target;
    // A null target means unbind has already run, so a second call fails here rather than nulling
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cover = null;
    target.layoutContent = null;
    target.btnRead = null;
    target.subscribeButton = null;
    target.magazineTitle = null;
    target.magazineDate = null;
    target.magazineDescription = null;
    target.recycler = null;
    target.allIssuesTextView = null;
    target.indicator = null;
    target.banner = null;
    target.magazineDescriptionLayout = null;

    // Each anonymous listener captures the fragment, so clearing the listeners stops these views
    // from keeping it reachable after unbind.
    view2131362017.setOnClickListener(null);
    view2131362017 = null;
    view2131361828.setOnClickListener(null);
    view2131361828 = null;
    view2131361884.setOnClickListener(null);
    view2131361884 = null;
    view2131362114.setOnClickListener(null);
    view2131362114 = null;
  }
}
