/*
 * Pages through one category's magazines by offset. loadMagazines asks for the fixed type, the
 * category id and the current offset. displayResult appends the returned page, advances the offset
 * by its size and notifies the grid, and the endless scroll listener requests further pages until
 * the offset reaches the explore limit. mLoading keeps one request out at a time, and mLoaded
 * tells a recreated view whether to load or show what it has. Offline, a retry dialog appears; its
 * retry loads again and its dismissal goes to the library.
 */
package com.jaltetix.fragment.explore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.jaltetix.R;
import com.jaltetix.activity.MagazineIssuesActivity;
import com.jaltetix.adapter.EndlessRecyclerViewScrollListener;
import com.jaltetix.adapter.MagazineIssueAdapter;
import com.jaltetix.constants.IntentConstants;
import com.jaltetix.constants.JCSIPConsts;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.interfaces.DialogFragmentListener;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;
import com.jaltetix.utils.DeviceUtils;
import com.jaltetix.utils.FragmentUtils;
import com.jaltetix.utils.LogUtils;
import com.jaltetix.utils.NetworkUtils;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The magazines of one category as a grid of covers, loaded 20 at a time while the grid is
 * scrolled. A tapped magazine opens its issues.
 */
public class ExplorePagerCategoryFragment extends Fragment implements OnReTryConnectionListener {

    /** The category type the explore screens list (ExploreFragment shows type 1). */
    static final String CATEGORY_TYPE_ID = "1";

    /**
     * Arguments key under which the category id is stored, so a fragment the system recreates can
     * read it back.
     */
    private static final String KEY_CATEGORY_ID = "key_category_id";

    private final RemoteApiManager mRemoteApiManager = new RemoteApiManager();
    private final List<Magazine> mMagazines = new ArrayList<>();
    private String mCategoryId;
    /**
     * Count of magazines received so far, sent as the next page's offset; two pages of 20 make it
     * 40.
     */
    private int mOffset;
    /**
     * True while a request is out; loadMagazines returns at once meanwhile, so scroll events start
     * no second request.
     */
    private boolean mLoading;
    /**
     * Set after the first answer, success or failure; it outlives the view, so a recreated view
     * does not reload page one.
     */
    private boolean mLoaded;

    private DialogFragmentListener mDialogFragmentCallback;
    private MagazineIssueAdapter mAdapter;
    private ProgressViewStub mProgressViewStub;
    private ViewStub mViewStubNoMagazine;
    /**
     * The latest request, cancelled in onDestroy.
     */
    private Call<Full_MagazineList> mMagazinesCall;

    /**
     * Opens the issues of a magazine tapped in explore, a category or the search results.
     */
    public static void openMagazineIssues(Context context, Magazine magazine) {
        Intent intent = new Intent(context, MagazineIssuesActivity.class);
        intent.putExtra(IntentConstants.MAGAZINE, magazine);
        intent.putExtra(IntentConstants.SET_ID, magazine.getSetID());
        intent.putExtra(IntentConstants.MAGAZINE_TITLE, magazine.getSetTitle());
        context.startActivity(intent);
    }

    /**
     * Covers of magazines, none marked as selected; a tapped one opens its issues.
     */
    static MagazineIssueAdapter newMagazinesAdapter(final Context context, final List<Magazine> magazines) {
        // Taps on positions outside the current list are ignored.
        MagazineIssueAdapter adapter = new MagazineIssueAdapter(context, position -> {
            if (position >= 0 && position < magazines.size()) {
                openMagazineIssues(context, magazines.get(position));
            }
        }, false);
        adapter.setData(magazines);
        adapter.setSelectedMagazine(RecyclerView.NO_POSITION);
        return adapter;
    }

    /**
     * Called before the fragment is added; the id is kept in the arguments for a restored page.
     */
    public void setCategoryId(String categoryId) {
        mCategoryId = categoryId;
        Bundle arguments = getArguments();
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        arguments.putString(KEY_CATEGORY_ID, categoryId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without a DialogFragmentListener host, the callback stays null and RetrofitCallback
        // receives null.
        if (context instanceof DialogFragmentListener) {
            mDialogFragmentCallback = (DialogFragmentListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the id back from the arguments, which covers a fragment that the system recreated
        // without a call to setCategoryId.
        if (getArguments() != null) {
            mCategoryId = getArguments().getString(KEY_CATEGORY_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.explore_magazine_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.rv_magazines);
        mViewStubNoMagazine = view.findViewById(R.id.view_stub_no_magazine);
        mProgressViewStub = ProgressViewStub.create((FrameLayout) view.findViewById(R.id.layout_root));

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getColumnCount());
        recyclerView.setLayoutManager(layoutManager);
        mAdapter = newMagazinesAdapter(getContext(), mMagazines);
        // Made before the adapter is set, so magazines kept from an earlier view count as loaded.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The limit is checked before each load, so the last page may carry the offset
                // past EXPLORE_MAGAZINE_LOAD_MAX_COUNT.
                if (mOffset < JaltetixConsts.EXPLORE_MAGAZINE_LOAD_MAX_COUNT) {
                    loadMagazines();
                }
            }
        });
        recyclerView.setAdapter(mAdapter);

        // On a first view, shows progress and loads page one. A recreated view keeps the magazines
        // it has, or shows the empty state when none were found.
        if (!mLoaded) {
            mProgressViewStub.showProgress();
            loadMagazines();
        } else if (mMagazines.isEmpty()) {
            showNoMagazine();
        }
    }

    private int getColumnCount() {
        if (!DeviceMetricsUtils.isTablet()) {
            return JaltetixConsts.EXPLORE_COLUMN_COUNT;
        }
        // Tablets choose the column count by orientation, and phones always use
        // EXPLORE_COLUMN_COUNT.
        return DeviceUtils.isLandscape(getContext()) ? JaltetixConsts.TAB_EXPLORE_SUB_CATEGORY_LANDSCAPE
                : JaltetixConsts.TAB_EXPLORE_SUB_CATEGORY_PORTRAIT;
    }

    @Override
    public void onReTry() {
        // Asks again from the current offset, so a retry after a later page failed requests that
        // same page.
        loadMagazines();
    }

    private void loadMagazines() {
        if (mLoading) {
            return;
        }
        if (NetworkUtils.isConnected()) {
            mLoading = true;
            // Sends the fixed type, the id from setCategoryId or the arguments, and the number of
            // magazines loaded so far.
            mMagazinesCall = mRemoteApiManager.getMagazineListWithSelectedCategory(CATEGORY_TYPE_ID, mCategoryId, mOffset);
            mMagazinesCall.enqueue(new RetrofitCallback<Full_MagazineList>(mDialogFragmentCallback) {
                @Override
                public void onResponse(Call<Full_MagazineList> call, Response<Full_MagazineList> response) {
                    super.onResponse(call, response);
                    // The answer can arrive after the fragment has left its activity, and then no
                    // view is touched.
                    if (isAdded()) {
                        List<Magazine> result = null;
                        if (response != null && response.body() != null && response.body().getResponse() != null
                                && response.body().getResponse().getStatus() != JCSIPConsts.STATUS_NO_MAGAZINE) {
                            result = response.body().getResponse().getMagazineList();
                        }
                        displayResult(result);
                    }
                }

                @Override
                public void onFailure(Call<Full_MagazineList> call, Throwable t) {
                    LogUtils.e("Error loading category magazines: " + t.getMessage());
                    if (isAdded()) {
                        // A failure is shown like an empty page: progress ends, mLoading resets so
                        // a later scroll retries, and the empty state appears only if nothing was
                        // loaded.
                        displayResult(null);
                    }
                }
            });
        } else {
            // mLoading stays false on this branch, so the dialog's retry can start a request.
            mProgressViewStub.hideProgress();
            // Removes any no-connection dialog already showing, so only one is on screen.
            FragmentUtils.removeByTag(getActivity(), NoConnectionDialog.TAG, false);
            FragmentUtils.showDialog(getActivity(), NoConnectionDialog.newFragment(this), NoConnectionDialog.TAG);
        }
    }

    private void displayResult(@Nullable List<Magazine> result) {
        mLoading = false;
        mLoaded = true;
        mProgressViewStub.hideProgress();
        if (result != null && !result.isEmpty()) {
            int start = mMagazines.size();
            mMagazines.addAll(result);
            mOffset += result.size();
            // Only the new range is announced; 20 kept plus 20 new inserts positions 20 to 39.
            mAdapter.notifyItemRangeInserted(start, result.size());
        } else if (mMagazines.isEmpty()) {
            showNoMagazine();
        }
    }

    private void showNoMagazine() {
        // A ViewStub inflates once; later calls show what it inflated.
        if (mViewStubNoMagazine != null) {
            // A stub still in the layout has a parent; inflate() removes it, so the else branch
            // sets visibility on the stub instead.
            if (mViewStubNoMagazine.getParent() != null) {
                mViewStubNoMagazine.inflate();
            } else {
                mViewStubNoMagazine.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDismiss() {
        // Dismissing the no-connection dialog goes to the library when the activity can show it.
        if (getActivity() instanceof IShowLibrary) {
            ((IShowLibrary) getActivity()).navigateToLibrary();
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the detached activity is not kept as the dialog listener.
        mDialogFragmentCallback = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // A cancelled Retrofit call reports onFailure instead of a late onResponse, and isAdded
        // then stops any view work.
        if (mMagazinesCall != null) {
            mMagazinesCall.cancel();
        }
        super.onDestroy();
    }
}
