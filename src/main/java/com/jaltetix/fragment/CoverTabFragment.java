/*
 * Shows a list of featured magazines with a page indicator, and a panel for the selected issue:
 * title or set title with volume, date, description, and a cover image over a blurred copy of
 * itself. The instance is retained. onCreate reads the remove-one flag and loads the bought and
 * subscription id sets once. Each onViewCreated rebinds the new view tree, reuses or creates the
 * adapter, and lays the list out horizontally in portrait and vertically in landscape. Subclasses
 * call setUpSelectedMagazine to fill the panel. Read first asks the host activity for a password
 * check when the issue is protected, then launches the viewer once until the next pause. Subscribe
 * opens payment.
 */
package com.jaltetix.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltetix.constants.IntentConstants;
import com.jaltetix.glide.utils.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.MagazineViewerActivity;
import com.jaltetix.activity.SubscribeActivity;
import com.jaltetix.adapter.MagazineIssueAdapter;
import com.jaltetix.blurry.Blurry;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.customview.viewpagerindicator.CircleRecyclerViewIndicator;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.interfaces.IMagazinePrivacyCheckListener;
import com.jaltetix.interfaces.IPrivateMagazineResultListener;
import com.jaltetix.manager.resourcemanager.MagazineResInfo;
import com.jaltetix.utils.DateUtils;
import com.jaltetix.utils.DeviceUtils;
import com.jaltetix.utils.MagazineUtils;

import java.util.Set;

public class CoverTabFragment extends Fragment implements View.OnClickListener,
        IPrivateMagazineResultListener, MagazineIssueAdapter.OnIssueClickListener {

    private static final String BUNDLE_SELECTED_POS = "selected_oos";
    /**
     * Serves as both the argument key and the saved-state key for the flag that is handed to the
     * adapter.
     */
    protected static final String KEY_SHOULD_REMOVE = "key_should_remove";

    protected CircleRecyclerViewIndicator indicator;
    protected RecyclerView rvFeaturedMagazines;
    protected ProgressViewStub mProgressViewStub;
    protected TextView tvIssuesTitle;
    protected Button btnRead;
    protected Button btnSubscribe;
    protected MagazineIssueAdapter mIssuesAdapter;
    protected int selectedPos;
    protected boolean mShouldRemoveOneMagazine;
    protected boolean isInProgress = true;

    /**
     * Set by subclasses through setSelectedType and read only by setTitle.
     */
    private int mSelectedType;
    private Magazine selectedMagazine;
    private TextView tvTitle;
    private TextView tvVolume;
    private TextView tvDate;
    private TextView tvDescription;
    private ImageView viewImage;
    private View layoutContent;
    private ViewStub mViewStubNoMagazine;
    /**
     * Loaded once in onCreate and kept by the retained instance; setButtonVisibility checks the
     * selected issue against these ids.
     */
    private Set<String> mBoughtMagazineIds;
    private Set<String> mSubscriptionSetIds;
    private int orientation;
    /**
     * Blocks a second viewer launch from repeated taps; onPause clears it.
     */
    private boolean isReadClicked;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null) {
            // The flag changes only when the key is present, so it stays false otherwise.
            if (arguments.containsKey(KEY_SHOULD_REMOVE)) {
                mShouldRemoveOneMagazine = arguments.getBoolean(KEY_SHOULD_REMOVE);
            }
        }

        setHasOptionsMenu(true);
        // Retaining keeps the adapter and id sets across configuration changes, while
        // onViewCreated rebinds every view reference to the new tree.
        setRetainInstance(true);
        loadBoughtMagazineIds();
        loadSubscriptionSetIds();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cover_tab_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {

        // Saved state, when present, overrides the argument value of the flag.
        if (savedInstanceState != null) {
            selectedPos = savedInstanceState.getInt(BUNDLE_SELECTED_POS);
            mShouldRemoveOneMagazine = savedInstanceState.getBoolean(KEY_SHOULD_REMOVE, false);
        }

        setUpSelectedMagazineView(view);
        indicator.setRecyclerView(rvFeaturedMagazines);
        indicator.notifyDataSetChanged();
        // A retained adapter is reused, so its contents survive recreation; a new one gets the
        // application context.
        if (mIssuesAdapter == null) {
            mIssuesAdapter = new MagazineIssueAdapter(getContext().getApplicationContext(), this, mShouldRemoveOneMagazine);
        }

        rvFeaturedMagazines.setAdapter(mIssuesAdapter);
        mIssuesAdapter.setSelectedMagazine(selectedPos);
        orientation = LinearLayoutManager.HORIZONTAL;
        // Portrait gives a horizontal list and landscape a vertical one; the indicator follows the
        // same orientation.
        if (!DeviceUtils.isLandscape(getContext())) {
            orientation = LinearLayoutManager.HORIZONTAL;

        } else {
            orientation = LinearLayoutManager.VERTICAL;
        }
        indicator.setOrientation(orientation);
        indicator.setCurrentItem(0);
        rvFeaturedMagazines.setLayoutManager(new LinearLayoutManager(getActivity(),
                orientation, false));
        final int recyclerItemMargin = getResources().getDimensionPixelSize(R.dimen.redesign_recycle_margin);
        // Example with a 16 px margin in horizontal mode: item 0 gets offsets (0,0,8,0) and item 1
        // gets (8,0,8,0), so neighbours sit 16 px apart and the first item is flush with the
        // start. The orientation field is read at layout time.
        rvFeaturedMagazines.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                final int position = parent.getChildAdapterPosition(view);
                if (orientation == LinearLayoutManager.HORIZONTAL) {
                    outRect.set(position == 0 ? 0 : recyclerItemMargin / 2, 0, recyclerItemMargin / 2, 0);
                } else {
                    outRect.set(0, position == 0 ? 0 : recyclerItemMargin / 2, 0, recyclerItemMargin / 2);
                }
            }
        });

        FrameLayout frame = view.findViewById(R.id.frame);
        mProgressViewStub = ProgressViewStub.create(frame, frame.getChildCount() - 2);
    }

    protected void setSelectedType(int selectedType) {
        mSelectedType = selectedType;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(BUNDLE_SELECTED_POS, selectedPos);
        outState.putBoolean(KEY_SHOULD_REMOVE, mShouldRemoveOneMagazine);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result whose product type is magazineSet hides Subscribe.
        if (data != null && "magazineSet".equals(data.getStringExtra("product_type"))) {
            btnSubscribe.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing here; subclasses override it to react to list taps.
     */
    @Override
    public void onIssueClicked(final int position) {

    }

    protected void setUpSelectedMagazine(final Magazine magazine, final int position, final boolean isHeaderClick) {
        // A header click on the position that is already selected skips the panel refresh; every
        // other call refreshes. Either way, the adapter's selection is updated below.
        if (position != selectedPos || !isHeaderClick) {
            selectedMagazine = magazine;
            selectedPos = position;
            setButtonVisibility();
            indicator.setCurrentItem(position);
            setTitle(magazine);
            tvDate.setText(DateUtils.featuredFormatDate(magazine.getDate()));
            tvDescription.setText(magazine.getDesc());
            // Returning false from both listener methods leaves Glide's default handling in place,
            // so the bitmap is also set into viewImage; on success, the same bitmap feeds the
            // blurred background.
            Glide.with(JaltetixApplication.getContext(), 1)
                    .load(magazine.getFirstPageMr())
                    .asBitmap()
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(final Exception e, final String model, final Target<Bitmap> target, final boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final Bitmap resource, final String model, final Target<Bitmap> target, final boolean isFromMemoryCache,
                                                       final boolean isFirstResource) {
                            setBlurredBackground(resource);
                            return false;
                        }
                    })
                    .into(viewImage);
        }
        if (mIssuesAdapter != null) {
            mIssuesAdapter.setSelectedMagazine(position);
        }
    }

    void setTitle(Magazine magazine) {
        // type 1 is a magazine set: show the set title together with the volume
        if (mSelectedType == 1 && magazine.getVolume() != null && !magazine.getVolume().isEmpty()) {
            tvTitle.setText(magazine.getSetTitle());
            tvVolume.setText(magazine.getVolume());
        } else {
            // Also used for type 1 when the volume is null or empty; tvVolume keeps whatever text
            // it had before.
            tvTitle.setText(magazine.getTitle());
        }
    }

    protected void showContent() {
        layoutContent.setVisibility(View.VISIBLE);
    }

    protected void showNoMagazine() {
        // The first call looks up and inflates the stub. Later calls only set it visible, which
        // after inflation applies to the inflated layout.
        if (mViewStubNoMagazine == null && getView() != null) {
            mViewStubNoMagazine = getView().findViewById(R.id.view_stub_no_magazine);
            if (mViewStubNoMagazine != null) {
                mViewStubNoMagazine.inflate();
            }
        } else if (mViewStubNoMagazine != null) {
            mViewStubNoMagazine.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Subtracts the margin on both sides, then derives the item size from the cross axis. Example,
     * horizontal with a 10 px margin: a height of 420 becomes 400, giving 400*3/4 = 300. Vertical:
     * a width of 320 becomes 300, giving 300*4/3 = 400.
     */
    protected int calculateItemSize(int rvWidth, int rvHeight) {
        int marginDecorator = getResources().getDimensionPixelSize(R.dimen.redesign_recycle_margin);
        rvHeight = rvHeight - 2 * marginDecorator;
        rvWidth = rvWidth - 2 * marginDecorator;
        int itemDimen;
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            itemDimen = (int) ((rvHeight * 3) / (float) 4);
        } else {
            itemDimen = (int) ((rvWidth * 4) / (float) 3);
        }
        return itemDimen;
    }

    private void setUpSelectedMagazineView(final View view) {
        // A retained instance gets a new view tree, whose stub is looked up again when needed.
        mViewStubNoMagazine = null;
        layoutContent = view.findViewById(R.id.layout_content);
        tvIssuesTitle = view.findViewById(R.id.tv_issues_title);
        viewImage = view.findViewById(R.id.view_image);
        rvFeaturedMagazines = view.findViewById(R.id.rv_featured);
        indicator = view.findViewById(R.id.indicator);
        btnRead = view.findViewById(R.id.btn_read);
        btnSubscribe = view.findViewById(R.id.btn_subscribe);
        viewImage.setOnClickListener(this);
        btnRead.setOnClickListener(this);
        btnSubscribe.setOnClickListener(this);
        tvTitle = view.findViewById(R.id.tv_title);
        tvVolume = view.findViewById(R.id.tv_volume);
        tvDate = view.findViewById(R.id.tv_date);
        tvDescription = view.findViewById(R.id.tv_description);
        // Forced visible on every rebind, whatever the layout's default is.
        tvDescription.setVisibility(View.VISIBLE);
    }

    protected void loadBoughtMagazineIds() {
        mBoughtMagazineIds = MagazineResInfo.getInstance().getBoughtIds();
    }

    protected void loadSubscriptionSetIds() {
        mSubscriptionSetIds = MagazineResInfo.getInstance().getSubscriptionIds();
    }

    protected void setButtonVisibility() {
        // Does nothing until a magazine is selected. Read is then always shown; Subscribe is shown
        // when the issue is payable or the magazine is subscribable against the loaded id sets.
        if (selectedMagazine != null) {
            boolean isIssuePayable = MagazineUtils.isIssuePayable(selectedMagazine, mBoughtMagazineIds);
            boolean isMagazineSubscribable = MagazineUtils.isMagazineSubscribable(selectedMagazine, mSubscriptionSetIds);
            btnRead.setVisibility(View.VISIBLE);
            btnSubscribe.setVisibility((isIssuePayable || isMagazineSubscribable) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the cover image acts like Read.
            case R.id.view_image:
            case R.id.btn_read:
                readMagazine();
                break;
            case R.id.btn_subscribe:
                navigateToPayment();
                break;
        }
    }

    @Override
    public void onPrivateMagazinePasswordCheckSuccess() {
        // The host activity calls this after the password check succeeds, and reading continues.
        readMagazineAction();
    }

    public void readMagazine() {
        // A magazine must already be selected. A protected magazine is opened only if the host
        // activity implements IMagazinePrivacyCheckListener.
        if (selectedMagazine.isPasswordProtected()) {
            if (getActivity() instanceof IMagazinePrivacyCheckListener) {
                ((IMagazinePrivacyCheckListener) getActivity()).checkMagazinePrivacy(this, selectedMagazine.getId());
            }
        } else {
            readMagazineAction();
        }
    }

    private void readMagazineAction() {
        // The flag stays set until onPause, so taps while the viewer is starting launch nothing
        // more.
        if (!isReadClicked) {
            isReadClicked = true;
            MagazineViewerActivity.launch(getContext(), selectedMagazine.getId(), selectedMagazine.getLayoutType(), selectedMagazine.getInAppPrice(), selectedMagazine.getSubscriptionStatus(), selectedMagazine.getLatestIssueState(), selectedMagazine.getIapSubscriptionPackages(), true);
            hideKeyBoard();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isReadClicked = false;
    }

    private void navigateToPayment() {
        SubscribeActivity.launch(getContext(), selectedMagazine, IntentConstants.PAYMENT_FROM_SUBSCRIPTION, true);
    }

    private void hideKeyBoard() {
        // Skipped once the view is gone, since there is no window token to hide the keyboard from.
        if (getView() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    private void setBlurredBackground(final Bitmap resource) {
        // The image load can finish after the fragment is detached or its view destroyed; the blur
        // is skipped in that case. The result is drawn asynchronously into the blurring view with
        // radius 25 and no downsampling.
        if (getContext() != null && getView() != null) {
            Blurry.with(getContext())
                    .radius(25)
                    .sampling(1)
                    .color(ContextCompat.getColor(getContext(), R.color.blur_transparent))
                    .async()
                    .capture(resource)
                    .bmpInto(getView().findViewById(R.id.blurring_view));
        }
    }

    public void setShouldRemoveOneMagazine(boolean shouldRemoveOneMagazine) {
        mShouldRemoveOneMagazine = shouldRemoveOneMagazine;
        // The adapter must already exist, which happens in the first onViewCreated; calling this
        // earlier throws NullPointerException.
        mIssuesAdapter.setShouldRemoveOneElement(mShouldRemoveOneMagazine);
    }
}
