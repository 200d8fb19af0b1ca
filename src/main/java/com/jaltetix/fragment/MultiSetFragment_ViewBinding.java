/*
 * Binds a MultiSetFragment to its inflated layout and later releases that binding. The constructor
 * looks up each view by id in the source view and stores it in the target's fields. It gives the
 * cover image a debounced click listener that calls the fragment, and reads one colour and one
 * pixel size from resources. unbind may run only once; it nulls the view fields and detaches the
 * cover listener.
 */
package com.jaltetix.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.jaltetix.R;
import com.jaltetix.customview.viewpagerindicator.CircleRecyclerViewIndicator;
import com.jaltetix.customview.viewpagerindicator.PageIndicator;

public class MultiSetFragment_ViewBinding implements Unbinder {
  private MultiSetFragment target;

  /**
   * Keeps the cover view so unbind can remove its click listener; stays null when the layout has
   * no cover.
   */
  private View view2131689664;

  @UiThread
  public MultiSetFragment_ViewBinding(final MultiSetFragment target, View source) {
    this.target = target;

    View view;
    // The required lookups fail if the id is missing or the view has another type, while the
    // optional lookups below just leave the field null.
    target.noDataMagazineViewStub = Utils.findRequiredViewAsType(source, R.id.view_stub_no_magazine, "field 'noDataMagazineViewStub'", ViewStub.class);
    target.blurImageView = Utils.findRequiredViewAsType(source, R.id.iv_blur, "field 'blurImageView'", ImageView.class);
    target.viewPager = Utils.findOptionalViewAsType(source, R.id.pager_magazine_sets, "field 'viewPager'", ViewPager.class);
    target.pagerIndicator = Utils.findOptionalViewAsType(source, R.id.pager_indicator, "field 'pagerIndicator'", PageIndicator.class);
    // The cover is fetched directly so the same reference can both fill the field and take the
    // listener.
    view = source.findViewById(R.id.iv_cover);
    target.coverImageView = Utils.castView(view, R.id.iv_cover, "field 'coverImageView'", ImageView.class);
    if (view != null) {
      view2131689664 = view;
      // The debouncing listener drops a click that arrives before the previous one has been
      // handled.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onCoverClicked();
        }
      });
    }
    target.titleTextViewTab = Utils.findOptionalViewAsType(source, R.id.tv_title, "field 'titleTextViewTab'", TextView.class);
    target.descriptionTextViewTab = Utils.findOptionalViewAsType(source, R.id.tv_description, "field 'descriptionTextViewTab'", TextView.class);
    target.recyclerView = Utils.findOptionalViewAsType(source, R.id.rv_featured, "field 'recyclerView'", RecyclerView.class);
    target.issuesTitleTextView = Utils.findOptionalViewAsType(source, R.id.tv_issues_title, "field 'issuesTitleTextView'", TextView.class);
    target.recyclerIndicator = Utils.findOptionalViewAsType(source, R.id.indicator, "field 'recyclerIndicator'", CircleRecyclerViewIndicator.class);
    // These two use a plain lookup with no type check, so each may be null.
    target.contentLayout = source.findViewById(R.id.layout_content);
    target.readSubscribeLayout = source.findViewById(R.id.layout_button);
    Context context = source.getContext();
    Resources res = context.getResources();
    // Resources are resolved once here; unbind leaves these primitive values in place.
    target.blurColor = ContextCompat.getColor(context, R.color.blur_transparent);
    target.recyclerItemMargin = res.getDimensionPixelSize(R.dimen.redesign_recycle_margin);
  }

  @Override
  @CallSuper
  public void unbind() {
    MultiSetFragment target = this.target;
    // Clearing the reference first makes a second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noDataMagazineViewStub = null;
    target.blurImageView = null;
    target.viewPager = null;
    target.pagerIndicator = null;
    target.coverImageView = null;
    target.titleTextViewTab = null;
    target.descriptionTextViewTab = null;
    target.recyclerView = null;
    target.issuesTitleTextView = null;
    target.recyclerIndicator = null;
    target.contentLayout = null;
    target.readSubscribeLayout = null;

    // The null check is needed because the cover view is optional.
    if (view2131689664 != null) {
      view2131689664.setOnClickListener(null);
      view2131689664 = null;
    }
  }
}
