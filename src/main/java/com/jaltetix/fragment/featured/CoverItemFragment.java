/*
 * Shows one featured cover as a page inside CoverFragment's pager and forwards taps and page
 * selection to that parent. The magazine is handed in through setFeaturedMagazineItem; when
 * onCreateView runs, it loads that magazine's first-page image with Glide and reports the finished
 * bitmap to an optional OnCoverLoadedListener. If setSelectedPagePos arrives before the view
 * exists, bottomButtonUpdated is cleared so that onCreateView repeats the parent update once the
 * view is ready.
 */
package com.jaltetix.fragment.featured;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltetix.glide.utils.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.glide.utils.Glide.CustomViewTarget;
import com.jaltetix.glide.utils.customview.GlideView;
import com.jaltetix.interfaces.OnCoverLoadedListener;

public class CoverItemFragment extends Fragment {

    protected Magazine featuredMagazineItem;

    protected GlideView glideView;
    protected ImageView ivCover;
    protected String title;
    protected String date;
    protected double inAppPrice;

    protected int currentPagePosition = -1;
    private String largeCoverUrl;

    private OnCoverLoadedListener onCoverLoadedListener;
    private View view;

    /**
     * True means no parent update is pending; setSelectedPagePos sets it to false only while the
     * view is not built yet.
     */
    private boolean bottomButtonUpdated = true;

    private boolean mIssuePaid;
    private boolean mMagazineSubscribable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.cover_item_layout, null);
        glideView = view.findViewById(R.id.view_image);
        ivCover = glideView.getIvCover();
        loadAndDisplayImage();

        // Performs a selection that was deferred by setSelectedPagePos and clears the flag, so it
        // runs only once.
        if (!bottomButtonUpdated) {
            bottomButtonUpdated = true;
            setLayoutButtonVisible();
            setSelectedFeaturedCover();
        }
        // A tap anywhere on the page opens the issue through the parent's readMagazine, which uses
        // the parent's cached selection.
        view.setOnClickListener(v -> {
            readMagazine();
        });

        return view;
    }

    private void loadAndDisplayImage() {
        // Without a magazine set before view creation, no image is requested and title, date and
        // price stay unset.
        if (featuredMagazineItem != null) {
            inAppPrice = featuredMagazineItem.getInAppPrice();
            title = featuredMagazineItem.getTitle();
            date = featuredMagazineItem.getDate();
            gDisplayImage(new GlideImage(featuredMagazineItem.getFirstPageMr()), glideView);
        }
    }

    public void addCoverLoadedListener(OnCoverLoadedListener listener) {
        onCoverLoadedListener = listener;
    }

    public void removeCoverLoadedListener() {
        onCoverLoadedListener = null;
    }

    public void setFeaturedMagazineItem(Magazine item) {
        featuredMagazineItem = item;
    }

    public void setCurrentPagePos(int pos) {
        currentPagePosition = pos;
    }

    public void setSelectedPagePos(int pos) {
        // A non-null view means onCreateView has already run, so the parent can be updated at
        // once.
        if (view != null) {
            setLayoutButtonVisible();
            setSelectedFeaturedCover();
        } else {
            bottomButtonUpdated = false;
        }
    }

    public void setSelectedIssuePaid(boolean isOnPayment) {
        mIssuePaid = isOnPayment;
    }

    public void setSelectedIssueSubscribable(boolean isSubscribable) {
        mMagazineSubscribable = isSubscribable;
    }

    /**
     * Requires the parent fragment to be a CoverFragment; any other parent makes the cast throw.
     */
    public void setSelectedFeaturedCover() {
        ((CoverFragment) getParentFragment()).setSelectedCover();
    }

    private void readMagazine() {
        ((CoverFragment) getParentFragment()).readMagazine();
    }

    private void setLayoutButtonVisible() {
        ((CoverFragment) getParentFragment()).setButtonVisibility(featuredMagazineItem);
    }

    private void gDisplayImage(GlideImage glideImage, GlideView glideView) {

        CustomViewTarget viewTarget = new CustomViewTarget(glideView) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                super.onResourceReady(resource, glideAnimation);
                // The listener is checked when the bitmap arrives, so removing it before loading
                // ends suppresses the callback.
                if (onCoverLoadedListener != null) {
                    onCoverLoadedListener.onCoverLoaded(resource);
                }
            }
        };

        Glide.with(JaltetixApplication.getContext(), 1)
                .load(glideImage)
                .asBitmap()
                .skipMemoryCache(false)
                .into(viewTarget);
    }

}
