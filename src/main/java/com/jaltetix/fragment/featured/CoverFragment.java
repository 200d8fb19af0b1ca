/*
 * Hosts a pager of featured magazine covers with a page indicator, plus one read button and one
 * subscribe button that act on whichever page is selected. A page-change listener tracks
 * selectedPosition, and setSelectedCover copies that magazine's id, layout, price, packages, state
 * and password flag into fields that readMagazine and the viewer launch then use. The pager
 * adapter receives the magazines list together with the bought and subscription id sets, which are
 * read from MagazineResInfo when the view is created. A progress view is shown at start, and
 * showContent and showNoMagazine reveal the content layout or the empty-state stub.
 */
package com.jaltetix.fragment.featured;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jaltetix.R;
import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.activity.SubscribeActivity;
import com.jaltetix.adapter.FeaturedCoverAdapter;
import com.jaltetix.constants.IntentConstants;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.customview.viewpagerindicator.CirclePageIndicator;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.SubscriptionPackage;
import com.jaltetix.interfaces.IMagazinePrivacyCheckListener;
import com.jaltetix.interfaces.IPrivateMagazineResultListener;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.utils.MagazineUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CoverFragment extends Fragment implements View.OnClickListener, IPrivateMagazineResultListener {

    /**
     * Starts at 0 and changes only through the pager listener; it is used as an index into
     * magazines by setSelectedCover, navigateToPayment and the null fallback of
     * setButtonVisibility.
     */
    protected int selectedPosition;
    protected Button btnRead;
    protected Button btnSubscribe;
    protected ImageView ivBackground;

    protected ViewPager pager;
    protected CirclePageIndicator indicator;
    protected FeaturedCoverAdapter featuredCoverAdapter;

    protected String magazineId;
    protected String layoutType;
    protected int mLatestIssueState;

    protected View layoutContent;
    protected ProgressViewStub mProgressViewStub;
    private ViewStub mViewStubNoMagazine;

    /**
     * Must hold more than selectedPosition items whenever the index-based methods run; only
     * setButtonVisibility(Magazine) tolerates it being null.
     */
    protected List<Magazine> magazines;

    protected String mSubscriptionStatus;
    private double inAppPrice;
    private ArrayList<SubscriptionPackage> iapSubscriptionPackages;

    /**
     * Copied by setSelectedCover; readMagazine decides on this flag alone whether the password
     * check is needed.
     */
    private boolean mIsPasswordProtectedMagazine;

    private Set<String> mBoughtMagazineIds;
    private Set<String> mSubscriptionSetIds;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cover_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = view.findViewById(R.id.layout_featured);
        mProgressViewStub = ProgressViewStub.create(frame);
        // Progress is shown as soon as the view exists, before any magazines reach the adapter.
        mProgressViewStub.showProgress(true);
        layoutContent = view.findViewById(R.id.layout_content);
        pager = view.findViewById(R.id.explore_pager);
        btnRead = view.findViewById(R.id.btn_read);
        btnSubscribe = view.findViewById(R.id.btn_subscribe);
        ivBackground = view.findViewById(R.id.iv_background);

        indicator = view.findViewById(R.id.indicator);
        // The listener only records the index; the buttons and cached fields change only when
        // setButtonVisibility and setSelectedCover are called.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                selectedPosition = position;
            }
        });

        // Both id sets are read once per view creation, before the adapter is built.
        loadBoughtMagazineIds();
        loadSubscriptionSetIds();

        // Uses the child fragment manager because the pages are nested fragments that reach this
        // one through getParentFragment.
        featuredCoverAdapter = new FeaturedCoverAdapter(getChildFragmentManager());
        pager.setAdapter(featuredCoverAdapter);
        indicator.setViewPager(pager);

        btnRead.setOnClickListener(this);
        btnSubscribe.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_read:
                readMagazine();
                break;
            case R.id.btn_subscribe:
                navigateToPayment();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of type "magazineSet" hides subscribe; every other result
        // leaves the buttons unchanged.
        if (resultCode == Activity.RESULT_OK && data != null && "magazineSet".equals(data.getStringExtra("product_type"))) {
            btnSubscribe.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as the Magazine overload, with precomputed flags: subscribe is visible if either
     * is true (false, true shows it), and the read label is not touched.
     */
    public void setButtonVisibility(boolean issuePaid, boolean magazineSubscribable) {
        boolean isOnPayment = issuePaid || magazineSubscribable;

        btnRead.setVisibility(View.VISIBLE);
        btnSubscribe.setVisibility(isOnPayment ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onPrivateMagazinePasswordCheckSuccess() {
        // The subscription status is passed as the fixed value "paid"; every other argument comes
        // from the fields filled by setSelectedCover.
        MagazineViewerActivity.launch(getContext(), magazineId,
                                      layoutType, inAppPrice, "paid",
                                      mLatestIssueState, iapSubscriptionPackages, true);
    }

    /**
     * Updates the read and subscribe buttons for the given issue.
     *
     * @param currentMagazineItem issue to check; when null the currently selected issue is used
     */
    public void setButtonVisibility(@Nullable Magazine currentMagazineItem) {

        // A null argument falls back to the selected page's magazine; if magazines is also null,
        // nothing changes.
        if (currentMagazineItem == null && magazines != null) {
            currentMagazineItem = magazines.get(selectedPosition);
        }

        if (currentMagazineItem != null) {
            boolean isPayable = MagazineUtils.isIssuePayable(currentMagazineItem, mBoughtMagazineIds);
            boolean isSubscribable = MagazineUtils.isMagazineSubscribable(currentMagazineItem, mSubscriptionSetIds);

            boolean isOnPayment = isPayable || isSubscribable;

            btnRead.setVisibility(View.VISIBLE);
            btnRead.setText(getString(R.string.read).toUpperCase());
            btnSubscribe.setVisibility(isOnPayment ? View.VISIBLE : View.GONE);
        }
    }

    protected void showNoMagazine() {
        // The first call looks up and inflates the stub. Later calls go to ViewStub.setVisibility,
        // which affects the already inflated view. With no view and no stub, the call does
        // nothing.
        if (mViewStubNoMagazine == null && getView() != null) {
            mViewStubNoMagazine = getView().findViewById(R.id.view_stub_no_magazine);
            mViewStubNoMagazine.inflate();
        } else if (mViewStubNoMagazine != null){
            mViewStubNoMagazine.setVisibility(View.VISIBLE);
        }
    }

    protected void showContent() {
        layoutContent.setVisibility(View.VISIBLE);
    }

    public void setSelectedCover() {
        // Must run for the current page before readMagazine, which relies only on these cached
        // fields and not on the list.
        magazineId = magazines.get(selectedPosition).getId();
        layoutType = magazines.get(selectedPosition).getLayoutType();
        mLatestIssueState = magazines.get(selectedPosition).getLatestIssueState();
        inAppPrice = magazines.get(selectedPosition).getInAppPrice();
        iapSubscriptionPackages = magazines.get(selectedPosition).getIapSubscriptionPackages();
        mIsPasswordProtectedMagazine = magazines.get(selectedPosition).isPasswordProtected();
    }

    protected void setMagazines() {
        // The adapter gets the current list together with both id sets, so it can judge each
        // cover's purchase state.
        featuredCoverAdapter.setMagazines(magazines);
        featuredCoverAdapter.setBoughtMagazineIds(mBoughtMagazineIds);
        featuredCoverAdapter.setSubscriptionSetIds(mSubscriptionSetIds);
    }

    protected void loadBoughtMagazineIds() {
        mBoughtMagazineIds = MagazineResInfo.getInstance().getBoughtIds();
    }

    protected void loadSubscriptionSetIds() {
        mSubscriptionSetIds = MagazineResInfo.getInstance().getSubscriptionIds();
    }

    public void readMagazine() {
        // If the host does not implement IMagazinePrivacyCheckListener, a protected issue is not
        // opened at all.
        if (mIsPasswordProtectedMagazine) {
            if (getActivity() instanceof IMagazinePrivacyCheckListener) {
                ((IMagazinePrivacyCheckListener) getActivity()).checkMagazinePrivacy(this, magazineId);
            }
        } else {
            onPrivateMagazinePasswordCheckSuccess();
        }
    }

    private void navigateToPayment() {
        // Reads the list directly, so it follows selectedPosition even if setSelectedCover has not
        // run for that page.
        SubscribeActivity.launch(getActivity(), magazines.get(selectedPosition), IntentConstants.PAYMENT_FROM_SUBSCRIPTION, true);
    }

}
