/*
 * Shows the list of magazine sets, fetched through a loader that is kept with this retained
 * fragment, and opens the issues screen for the set the user picks. onReTry shows a progress view
 * and starts the load when online, or shows NoConnectionDialog when offline. A non-empty result
 * goes to showData. On tablets showData builds a RecyclerView of covers with a large cover, title
 * and description; on phones it builds a ViewPager of MultiSetPageFragment pages. Both layouts
 * read the shared list mMagazineSet; the tablet rows and the read button also use the selected
 * index mSelectedPos, which is saved in the instance state. Because the instance is retained, a
 * loaded list survives view rebuilds and is shown again without a new request.
 */
package com.jaltetix.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import com.jaltetix.glide.utils.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.blurry.Blurry;
import com.jaltetix.customview.AspectRatioImageview;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.customview.viewpagerindicator.CircleRecyclerViewIndicator;
import com.jaltetix.customview.viewpagerindicator.PageIndicator;
import com.jaltetix.data.MagazineSetList;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.interfaces.DialogFragmentListener;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.loader.LoaderCallback;
import com.jaltetix.loader.RetrofitLoader;
import com.jaltetix.loader.RetrofitLoaderManager;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.utils.DeviceUtils;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import retrofit2.Response;

/**
 * Class for displaying all Magazines list
 */
public class MultiSetFragment extends Fragment implements OnReTryConnectionListener {

    public static final String TAG = MultiSetFragment.class.getCanonicalName();

    /**
     * Key under which mSelectedPos is written in onSaveInstanceState and read back in
     * onViewCreated.
     */
    private static final String BUNDLE_SELECTED_POS = "selected_oos";

    @Nullable
    @BindView(R.id.rv_featured)
    RecyclerView recyclerView;

    @Nullable
    @BindView(R.id.indicator)
    CircleRecyclerViewIndicator recyclerIndicator;

    @Nullable
    @BindView(R.id.iv_cover)
    ImageView coverImageView;

    @Nullable
    @BindView(R.id.pager_indicator)
    PageIndicator pagerIndicator;

    @Nullable
    @BindView(R.id.pager_magazine_sets)
    ViewPager viewPager;

    @Nullable
    @BindView(R.id.tv_title)
    TextView titleTextViewTab;

    @Nullable
    @BindView(R.id.tv_issues_title)
    TextView issuesTitleTextView;

    @Nullable
    @BindView(R.id.tv_description)
    TextView descriptionTextViewTab;

    @Nullable
    @BindView(R.id.layout_content)
    View contentLayout;

    @Nullable
    @BindView(R.id.layout_button)
    View readSubscribeLayout;

    @BindView(R.id.iv_blur)
    ImageView blurImageView;

    @BindView(R.id.view_stub_no_magazine)
    ViewStub noDataMagazineViewStub;

    @BindDimen(R.dimen.redesign_recycle_margin)
    int recyclerItemMargin;

    @BindColor(R.color.blur_transparent)
    int blurColor;

    /**
     * Stays null until a load returns a non-empty list. It is kept across view rebuilds because
     * the instance is retained.
     */
    @Nullable
    private List<MagazineSetList.Response.Mag> mMagazineSet;

    @Nullable
    private RecyclerAdapter mRecyclerAdapter;

    @Nullable
    ViewPagerAdapter mViewPagerAdapter;

    /**
     * Used only to defer the tablet scroll to a later message, after the RecyclerView has its
     * adapter and layout manager.
     */
    private Handler mHandler = new Handler();

    /**
     * Cleared by the first onActivityCreated. On any later call that still has no data, the loader
     * is also started directly.
     */
    private boolean mIsFirstTime = true;

    private Unbinder mUnbinder;

    /**
     * Index into mMagazineSet of the highlighted tablet row. Tapping a row changes it, and the
     * read button opens the set at this index.
     */
    private int mSelectedPos;

    private ProgressViewStub mProgressViewStub;

    /**
     * Held weakly, so this retained fragment does not keep an old activity from being collected.
     * It is set only when the host implements DialogFragmentListener.
     */
    @Nullable
    private WeakReference<DialogFragmentListener> mDialogFragmentWeakReference;

    /**
     * Created once in onCreate. A retained fragment runs onCreate only once, so the listener
     * passed in comes from the first attach.
     */
    private RetrofitLoader mMagazineSetLoader;

    /**
     * Initializes a new instance of the MultiSetFragment
     * @return a new instance of the MultiSetFragment
     */
    public static MultiSetFragment newFragment() {
        MultiSetFragment fragment = new MultiSetFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof DialogFragmentListener) {
            mDialogFragmentWeakReference = new WeakReference<>((DialogFragmentListener) context);
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mMagazineSet, both adapters and the loader across
        // configuration changes; only the view hierarchy is rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The listener is read after onAttach has run, and null is passed when the host does not
        // implement DialogFragmentListener.
        mMagazineSetLoader = new MagazineSetListLoader(getContext(), new RemoteApiManager(), mDialogFragmentWeakReference != null ? mDialogFragmentWeakReference.get() : null);
    }

    /**
     *{@inheritDoc}
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multiset, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = view.findViewById(R.id.root_layout);
        // Progress overlay placed in root_layout and toggled by the load callbacks in onReTry.
        mProgressViewStub = ProgressViewStub.create(frame);
        if (savedInstanceState != null) {
            // Restores the highlighted index when the state is rebuilt from a saved bundle; a
            // retained instance already keeps the field.
            mSelectedPos = savedInstanceState.getInt(BUNDLE_SELECTED_POS );
        }

        if (readSubscribeLayout != null) {
            readSubscribeLayout.setVisibility(View.GONE);
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no data yet, onReTry starts a load; otherwise the new views are filled from the
        // retained list at once.
        if (mMagazineSet == null) {
            onReTry();
        } else {
            showData();
        }

        if (mIsFirstTime) {
            mIsFirstTime = false;
        } else if (mMagazineSet == null) {
            mMagazineSetLoader.startLoading();
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_SELECTED_POS, mSelectedPos);
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        // Clears the ButterKnife fields of the old view, which the retained instance outlives.
        // onCreateView binds them again for the next view.
        mUnbinder.unbind();
        super.onDestroyView();
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    /**
     * Loads the magazine sets when a connection is available and shows them,
     * or the no-magazine view if loading fails.
     * Without a connection, shows {@link NoConnectionDialog}.
     */
    @Override
    public void onReTry() {
        if (NetworkUtils.isConnected()) {
            mProgressViewStub.showProgress(true);
            // Registers the retained loader under id 0 with this fragment's loader manager. Its
            // result arrives in the callback below.
            RetrofitLoaderManager.init(getLoaderManager(), 0, mMagazineSetLoader, new LoaderCallback<MagazineSetList>() {
                @Override
                public void onFailure(Exception ex) {
                    LogUtils.e("#523612: Failed to perform call <GETMAGAZINESETLISTFORMOBILE>: " + ex.getMessage());
                    mProgressViewStub.showProgress(false);
                    showNoMagazine();
                }

                @Override
                public void onSuccess(MagazineSetList result) {
                    mProgressViewStub.showProgress(false);
                    mMagazineSet = result.getMagazineSetList();
                    // A null or empty list shows the no-magazine view; an empty one is dropped,
                    // so a rebuilt view loads again instead of reading index mSelectedPos.
                    if (mMagazineSet != null && !mMagazineSet.isEmpty()) {
                        showData();
                    } else {
                        mMagazineSet = null;
                        showNoMagazine();
                    }
                }
            });
        } else if (getActivity() != null && getActivity() instanceof FragmentChangeActivity){
            FragmentUtils.removeByTag(getActivity(), NoConnectionDialog.TAG, false);
            FragmentUtils.showDialog(getActivity(), NoConnectionDialog.newFragment(this), NoConnectionDialog.TAG);
        }

    }

    /**
     * Opens the library if the host activity supports it.
     */
    @Override
    public void onDismiss() {
        if (getActivity() instanceof IShowLibrary) {
            ((IShowLibrary) getActivity()).navigateToLibrary();
        }
    }

    @Optional
    @OnClick(R.id.tv_read)
    public void onCoverClicked() {
        if (mMagazineSet != null) {
            navigateToNextScreen(getActivity(), mMagazineSet.get(mSelectedPos).getId());
        }
    }

    private void showData() {
        if (DeviceMetricsUtils.isTablet()) {
            showDataOnTablet();
        } else {
            showDataOnPhone();
        }
    }

    private void showDataOnTablet() {
        if (mRecyclerAdapter == null) {
            mRecyclerAdapter = new RecyclerAdapter(mMagazineSet);
        }

        // Landscape tablets scroll the covers vertically and portrait tablets scroll them
        // horizontally. The same value drives the item offsets and the indicator.
        final int orientation = DeviceUtils.isLandscape(getContext()) ?
                LinearLayoutManager.VERTICAL : LinearLayoutManager.HORIZONTAL;
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), orientation, false));
            recyclerView.setAdapter(mRecyclerAdapter);
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    final int position = parent.getChildAdapterPosition(view);
                    // Example with a margin of 16: horizontally the first item gets left 0 and the
                    // others left 8, with right 8 and top and bottom 16. Vertically the first item
                    // gets top 0 and the others top 8, with right 8 and bottom 8.
                    if (orientation == LinearLayoutManager.HORIZONTAL) {
                        outRect.set(position == 0 ? 0 : recyclerItemMargin / 2, recyclerItemMargin, recyclerItemMargin / 2, recyclerItemMargin);
                    } else {
                        outRect.set(0, position == 0 ? 0 : recyclerItemMargin / 2, recyclerItemMargin / 2, recyclerItemMargin / 2);
                    }
                }
            });
        }

        if (recyclerIndicator != null) {
            // The indicator follows the recycler's scrolling in the same orientation, and
            // updatePageData moves its current dot.
            recyclerIndicator.setRecyclerView(recyclerView);
            recyclerIndicator.setOrientation(orientation);
        }

        if (contentLayout != null) {
            contentLayout.setVisibility(View.VISIBLE);
        }

        if (issuesTitleTextView != null) {
            issuesTitleTextView.setText(R.string.title_all_magazines);
        }

        // Posted instead of called directly, so the scroll to the restored selection runs in a
        // later main-loop message, after the adapter is attached.
        mHandler.post(() -> recyclerView.scrollToPosition(mSelectedPos));

        // Fills the cover, title and description and the blurred background for the current
        // selection, without waiting for a tap.
        updatePageData(mSelectedPos);
        blurBackground(mSelectedPos);
    }

    private void showDataOnPhone() {
        if (mViewPagerAdapter == null) {
            // Reused across view rebuilds. It reads mMagazineSet directly instead of holding its
            // own list.
            mViewPagerAdapter = new ViewPagerAdapter();
        }

        if (viewPager != null) {
            viewPager.setAdapter(mViewPagerAdapter);
        }

        if (pagerIndicator != null) {
            pagerIndicator.setViewPager(viewPager);
        }
        // On every page change the details and blurred background are refreshed. updatePageData
        // acts only on tablets, so on phones only the blur changes.
        ViewPager.OnPageChangeListener listener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                updatePageData(position);
                blurBackground(position);
            }
        };

        if (viewPager != null) {
            viewPager.addOnPageChangeListener(listener);
            // ViewPager does not call onPageSelected for its first page, so the listener is called
            // once by hand. It is posted so the current item is read after the adapter has been
            // set.
            viewPager.post(() -> listener.onPageSelected(viewPager.getCurrentItem()));
        }
    }

    private void updatePageData(int position) {
        // Throws when position lies outside mMagazineSet. Callers pass mSelectedPos or a pager
        // position.
        MagazineSetList.Response.Mag magazineSet = mMagazineSet.get(position);
        if (DeviceMetricsUtils.isTablet()) {
            titleTextViewTab.setText(magazineSet.getTitle());
            descriptionTextViewTab.setText(magazineSet.getDescription());
            recyclerIndicator.setCurrentItem(position);
            Glide.with(getContext(), 1).load(magazineSet.getCover()).into(coverImageView);
        }
    }

    private void blurBackground(int position) {
        // Skipped once the fragment is detached and getContext returns null.
        if (getContext() != null) {
            Glide.with(getContext(), 1).load(mMagazineSet.get(position).getCover())
                    .asBitmap().skipMemoryCache(false).into(new ImageViewTarget<Bitmap>(blurImageView) {
                @Override
                protected void setResource(Bitmap resource) {
                    // The loaded cover bitmap is blurred off the UI thread with radius 25, no
                    // downsampling and a blurColor tint, then set on blurImageView.
                    Blurry.with(getContext()).radius(25).sampling(1).color(blurColor).async()
                            .capture(resource).bmpInto(blurImageView);
                }
            });
        }
    }

    private void showNoMagazine() {
        // The first call inflates the stub in place; later calls only make the inflated view
        // visible.
        noDataMagazineViewStub.setVisibility(View.VISIBLE);
    }

    private static void navigateToNextScreen(FragmentActivity fragmentActivity, String magazineSetId) {
        // The tablet and phone issues screens take the same set id and are both added into
        // content_frame.
        FragmentUtils.add(fragmentActivity, R.id.content_frame, DeviceMetricsUtils.isTablet() ?
                IssuesTabFragment.newFragment(magazineSetId) : IssuesFragment.newFragment(magazineSetId), true, "content");
    }

    /**
     * Adapter for showing featured magazines for tablets
     */
    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.MultiSetViewHolder> {
        /**
         * Holds the list it was given, which is the same list object as mMagazineSet when the
         * adapter is created.
         */
        private final List<MagazineSetList.Response.Mag> mMags;
        /**
         * Tint of the row that is currently highlighted. update hides it when another row is
         * chosen.
         */
        private View mPreviousTintView;

        RecyclerAdapter(List<MagazineSetList.Response.Mag> mags) {
            mMags = mags;
        }

        @Override
        public MultiSetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MultiSetViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_magazine_issue, parent, false));
        }

        @Override
        public void onBindViewHolder(MultiSetViewHolder holder, int position) {
            // The position is read once and captured by both click lambdas below, so a tap reports
            // the row this holder was bound to.
            final int pos = holder.getAdapterPosition();
            MagazineSetList.Response.Mag magazine = mMags.get(pos);
            Glide.with(getContext(), 1).load(magazine.getSmallCover()).into(holder.coverImageView);
            // Visibility is set on every bind because recycled holders may still show the tint of
            // an earlier row. The selected row also becomes mPreviousTintView.
            if (pos == mSelectedPos) {
                mPreviousTintView = holder.tintView;
                holder.tintView.setVisibility(View.VISIBLE);
            } else {
                holder.tintView.setVisibility(View.GONE);
            }

            holder.container.setOnClickListener(v -> update(holder.tintView, pos));

            holder.coverImageView.setOnClickListener(v -> update(holder.tintView, pos));
        }

        private void update(View tintView, int pos) {
            // A tap on the row that is already selected does nothing. Example: with row 2
            // selected, a tap on row 5 hides row 2's tint, shows row 5's tint, sets mSelectedPos
            // to 5, and refreshes the details and blur.
            if (mSelectedPos != pos) {
                mPreviousTintView.setVisibility(View.GONE);
                tintView.setVisibility(View.VISIBLE);
                mPreviousTintView = tintView;
                mSelectedPos = pos;
                updatePageData(mSelectedPos);
                blurBackground(mSelectedPos);
            }
        }

        @Override
        public int getItemCount() {
            return mMags.size();
        }

        class MultiSetViewHolder extends RecyclerView.ViewHolder {
            @BindView(R.id.iv_cover)
            AspectRatioImageview coverImageView;

            @BindView(R.id.view_transparent_cover)
            View tintView;

            @BindView(R.id.item_container_layout)
            View container;

            MultiSetViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
                coverImageView.setTintView(tintView);
            }
        }

    }

    /**
     * Page showing a single magazine set on phones
     */
    public static class MultiSetPageFragment extends Fragment {


        public static final String KEY_MAG = "key_mag";

        private MagazineSetList.Response.Mag mMag;

        public static MultiSetPageFragment newFragment(@NonNull MagazineSetList.Response.Mag magazineSet) {
            MultiSetPageFragment fragment = new MultiSetPageFragment();
            Bundle args = new Bundle();
            // The set is stored as a Parcelable argument, so FragmentStatePagerAdapter can
            // recreate the page from saved state without the parent.
            args.putParcelable(KEY_MAG, magazineSet);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            final Bundle arguments = getArguments();
            // A page built without the KEY_MAG argument fails at creation rather than later in
            // onViewCreated.
            if (arguments != null && arguments.containsKey(KEY_MAG)) {
                mMag = arguments.getParcelable(KEY_MAG);
            } else {
                throw new IllegalArgumentException("Wrong input to " + MultiSetPageFragment.class.getCanonicalName() + ": expected an input.");
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_multiset_page, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // A tap anywhere on the page opens the issues screen for this page's set.
            view.setOnClickListener(v -> onPageClicked(view));

            final TextView titleTextView = view.findViewById(R.id.tv_magazine_set_title);
            titleTextView.setText(mMag.getTitle());


            final TextView desTextView = view.findViewById(R.id.tv_magazine_set_desc);
            desTextView.setText(mMag.getDescription());

            final ImageView coverImageView = view.findViewById(R.id.iv_multiset_page);
            Glide.with(JaltetixApplication.getContext(),1).load(mMag.getCover()).into(coverImageView);
        }

        private void onPageClicked(View view) {
            navigateToNextScreen(getActivity(), mMag.getId());
        }
    }

    /**
     * Adapter for managing featured magazines
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        ViewPagerAdapter() {
            // Uses the child fragment manager, so the page fragments belong to this fragment and
            // are restored with it.
            super(getChildFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // A new page fragment is built each time the pager asks for a position.
            // FragmentStatePagerAdapter saves the state of pages it drops and asks again here when
            // they return.
            return mMagazineSet != null ? MultiSetPageFragment.newFragment(mMagazineSet.get(position)) : null;
        }

        @Override
        public int getCount() {
            // Reports zero pages until a list has been loaded.
            return mMagazineSet != null ? mMagazineSet.size() : 0;
        }
    }

    /** Special loader class to load MagazineSetList data */
    private static class MagazineSetListLoader extends RetrofitLoader<MagazineSetList, RemoteApiManager> {
        MagazineSetListLoader(Context context, RemoteApiManager remoteApiManager, DialogFragmentListener dialogFragmentListener) {
            super(context, remoteApiManager, dialogFragmentListener);
        }

        @Override
        public Response<MagazineSetList> call(RemoteApiManager manager) throws Exception {
            // Runs the mobile magazine set request synchronously through Retrofit's execute; any
            // exception is thrown on to the caller.
            return manager.getMagazineSetListMobile().execute();
        }
    }
}
