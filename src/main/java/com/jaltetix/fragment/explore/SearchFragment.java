/*
 * Searches magazines by keyword and shows the hits as a grid of covers inside its host activity.
 * getSearchMagazines runs one remote call at a time and cancels any earlier one, and its callbacks
 * act only while that call is still the current one. showResult then refills the shared mMagazines
 * list, which the adapter reads, and tells the host to hide its progress and whether to show the
 * empty view. The instance is retained across configuration changes, so the list and a running
 * call survive while the views and host callbacks are rebuilt on each attach and view creation.
 */
package com.jaltetix.fragment.explore;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltetix.R;
import com.jaltetix.adapter.MagazineIssueAdapter;
import com.jaltetix.constants.JCSIPConsts;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;
import com.jaltetix.interfaces.DialogFragmentListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;
import com.jaltetix.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The search results of SearchActivity: the magazines whose keywords match the query, as a grid
 * of covers. A blank query clears the results and sends nothing. A tapped magazine opens its
 * issues.
 */
public class SearchFragment extends Fragment {

    /**
     * Implemented by the activity that hosts the results.
     */
    public interface SearchActivityCallBack {
        void onResultScrolled();

        void hideProgress();

        void showNoResultView(boolean show);
    }

    private final RemoteApiManager mRemoteApiManager = new RemoteApiManager();
    /**
     * Owned here and handed to each new adapter; showResult refills it in place, so a view rebuilt
     * after rotation shows the same results.
     */
    private final List<Magazine> mMagazines = new ArrayList<>();
    private SearchActivityCallBack mCallBack;
    private DialogFragmentListener mDialogFragmentCallback;
    private MagazineIssueAdapter mAdapter;
    /**
     * The running search, or null when none is running; callbacks compare against this reference
     * to tell a current response from a superseded one.
     */
    private Call<Full_MagazineList> mSearchCall;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement SearchActivityCallBack, or this cast throws ClassCastException;
        // the dialog listener is optional and stays null otherwise.
        mCallBack = (SearchActivityCallBack) context;
        if (context instanceof DialogFragmentListener) {
            mDialogFragmentCallback = (DialogFragmentListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Results and a running search outlive a rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_result_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.rv_search_result);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), JaltetixConsts.EXPLORE_COLUMN_COUNT));
        mAdapter = ExplorePagerCategoryFragment.newMagazinesAdapter(getContext(), mMagazines);
        recyclerView.setAdapter(mAdapter);
        // The host is told only when the user starts dragging the grid, not on every scroll step.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && mCallBack != null) {
                    mCallBack.onResultScrolled();
                }
            }
        });
    }

    /**
     * True from the enqueue until its response or failure, or until a newer query clears
     * mSearchCall.
     */
    public boolean isInProgress() {
        return mSearchCall != null;
    }

    /**
     * Replaces the results with those of the query; a newer query cancels the one still running.
     */
    public void getSearchMagazines(String keywords) {
        if (mSearchCall != null) {
            mSearchCall.cancel();
            mSearchCall = null;
        }
        // Null, empty or whitespace-only keywords (e.g. "  ") clear the grid with the empty view
        // hidden and send no request.
        if (keywords == null || TextUtils.isEmpty(keywords.trim())) {
            showResult(new ArrayList<>(), false);
            return;
        }
        mSearchCall = mRemoteApiManager.getMagazineList(keywords.trim());
        mSearchCall.enqueue(new RetrofitCallback<Full_MagazineList>(mDialogFragmentCallback) {
            @Override
            public void onResponse(Call<Full_MagazineList> call, Response<Full_MagazineList> response) {
                super.onResponse(call, response);
                // A response for a call that was cancelled or replaced by a newer query is
                // dropped, so it cannot overwrite newer results.
                if (call != mSearchCall) {
                    return;
                }
                mSearchCall = null;
                List<Magazine> result = new ArrayList<>();
                // A missing body or response, the no-magazine status or a null list each leave
                // result empty, which then shows the empty view.
                if (response != null && response.body() != null && response.body().getResponse() != null
                        && response.body().getResponse().getStatus() != JCSIPConsts.STATUS_NO_MAGAZINE
                        && response.body().getResponse().getMagazineList() != null) {
                    result = response.body().getResponse().getMagazineList();
                }
                showResult(result, result.isEmpty());
            }

            @Override
            public void onFailure(Call<Full_MagazineList> call, Throwable t) {
                if (call != mSearchCall) {
                    return;
                }
                mSearchCall = null;
                LogUtils.e("Error searching magazines: " + t.getMessage());
                // A failure clears the results and shows the empty view, just as a search with no
                // hits does.
                showResult(new ArrayList<>(), true);
            }
        });
    }

    private void showResult(List<Magazine> result, boolean showNoResult) {
        mMagazines.clear();
        mMagazines.addAll(result);
        // mAdapter stays null until onViewCreated has run; the list is filled anyway, and the
        // adapter made there reads it.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        // Between onDetach and the next onAttach there is no host to tell.
        if (mCallBack != null) {
            mCallBack.hideProgress();
            mCallBack.showNoResultView(showNoResult);
        }
    }

    @Override
    public void onDetach() {
        // Dropping the host references keeps a retained instance from holding the old activity;
        // onAttach sets them again.
        mCallBack = null;
        mDialogFragmentCallback = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Because the instance is retained, this runs when the fragment is finally removed, not on
        // rotation.
        if (mSearchCall != null) {
            mSearchCall.cancel();
        }
        super.onDestroy();
    }
}
