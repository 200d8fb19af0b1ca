/*
 * Hosts the explore screen: it adds a single ExploreInnerFragment child and feeds it the magazine
 * tabs and the category type with id 1, both loaded through RemoteApiManager. The instance is
 * retained, so loaded lists, pending calls and positions survive a rebuilt view. onViewCreated
 * recreates the progress overlay, finds or adds the child, then calls onReTry. onReTry starts a
 * request only when its list is missing and no call for it is pending; otherwise it replays the
 * cached data to the child. Each callback clears its call field, and pending calls are cancelled
 * in onDestroy.
 */
package com.jaltetix.fragment.explore;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.jaltetix.R;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.constants.JCSIPConsts;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.customview.ProgressViewStub;
import com.jaltetix.data.category.Full_TypesCategories;
import com.jaltetix.data.category.TypesWithCategory;
import com.jaltetix.data.magazinedata.ipadtabs.Full_IpadTabs;
import com.jaltetix.data.magazinedata.ipadtabs.TabWithMagazines;
import com.jaltetix.fragment.dialog.NoConnectionDialog;
import com.jaltetix.interfaces.DialogFragmentListener;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.interfaces.OnReTryConnectionListener;
import com.jaltetix.manager.apiconnectionmanager.RemoteApiManager;
import com.jaltetix.manager.apiconnectionmanager.RetrofitCallback;
import com.jaltetix.utils.NetworkUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ExploreFragment extends Fragment implements OnReTryConnectionListener {

    protected ViewStub mViewStubNoMagazine;
    private DialogFragmentListener mDialogFragmentCallback;
    private ProgressViewStub mProgressViewStub;

    private ExploreInnerFragment exploreInnerFragment;
    private int selectedTabPosition;
    private int selectedPagePosition;
    private TypesWithCategory typesWithCategory;
    private RemoteApiManager remoteApiManager;

    private Call<Full_TypesCategories> mTypesCategoriesCall;
    private Call<Full_IpadTabs> mIpadTabsCall;
    private List<TabWithMagazines> tabWithMagazines;
    private List<TypesWithCategory> typesWithCategories;
    /**
     * Starts true so the first view shows the progress overlay. It turns false only after a tabs
     * response with a body, so a view rebuilt before then shows progress again.
     */
    private boolean isInProgress = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The listener is passed to every RetrofitCallback this fragment creates.
            mDialogFragmentCallback = (DialogFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DialogFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A retained instance keeps the lists, the calls and the positions across configuration
        // changes, while the views are rebuilt each time.
        setRetainInstance(true);
        remoteApiManager = new RemoteApiManager();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.explore_container, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        FrameLayout frame = view.findViewById(R.id.root_layout);
        // The overlay is created for each new view tree, because the earlier one belonged to the
        // old layout.
        mProgressViewStub = ProgressViewStub.create(frame);
        // The retained instance's stub belonged to the old view tree; the new one is looked up
        // when needed.
        mViewStubNoMagazine = null;
        // The restored tab position reaches the child only when displayExploreInnerFragment
        // creates a new one.
        if (savedInstanceState != null) {
            selectedTabPosition = savedInstanceState.getInt(JaltetixConsts.TAB_POSITION);
        }
        displayExploreInnerFragment();
        if (isInProgress) {
            mProgressViewStub.showProgress();
        }
        // onReTry doubles as the first load and as the replay of cached data after a rebuild.
        onReTry();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.findItem(R.id.menu_search);
        item.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the tab position goes into the bundle; the page position survives in the retained
        // field.
        outState.putInt(JaltetixConsts.TAB_POSITION, selectedTabPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        mDialogFragmentCallback = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (mTypesCategoriesCall != null) {
            mTypesCategoriesCall.cancel();
        }
        if (mIpadTabsCall != null) {
            mIpadTabsCall.cancel();
        }
        super.onDestroy();
    }

    /**
     * Both positions are kept on the retained instance and given to a newly created child.
     */
    public void onTabSaveState(int position) {
        selectedTabPosition = position;
    }

    public void onPageSaveState(int position) {
        selectedPagePosition = position;
    }

    @Override
    public void onReTry() {
        if (NetworkUtils.isConnected()) {
            // A request starts only when there is no list and no pending call. While a call is
            // still pending, the else branch passes the current list to the child, and that list
            // may still be null.
            if (tabWithMagazines == null && mIpadTabsCall == null) {
                loadMagazines();
            } else {
                exploreInnerFragment.setTabsWithMagazinesList(tabWithMagazines);
            }
            if (typesWithCategories == null && mTypesCategoriesCall == null) {
                getTypesWithCategories();
            } else {
                setupCategories();
            }
        } else {
            // The offline fallback needs both lists cached. With only one of them cached, the
            // no-connection dialog is shown instead, and the progress overlay is hidden.
            if (tabWithMagazines != null && typesWithCategories != null) {
                exploreInnerFragment.setTabsWithMagazinesList(tabWithMagazines);
                setupCategories();
            } else {
                showFragmentDialog(NoConnectionDialog.newFragment(this));
                mProgressViewStub.hideProgress();
            }
        }
    }

    /**
     * Picks the type whose id is 1; if several match, the last one wins. If none match,
     * typesWithCategory keeps its earlier value (null at first), and the child is only updated
     * when that value is non-null.
     */
    void setupCategories() {
        if (typesWithCategories != null) {
            for (int i = 0; i < typesWithCategories.size(); i++) {
                if (typesWithCategories.get(i).getId() == 1) {
                    typesWithCategory = typesWithCategories.get(i);
                }
            }

            if (typesWithCategory != null) {
                exploreInnerFragment.setTypesWithCategory(typesWithCategory);
            }
        }
    }

    private void showNoMagazine() {
        // The first call finds the stub in the current view and inflates it, and later calls only
        // make it visible. If the view is gone and no stub was found yet, nothing happens.
        if (mViewStubNoMagazine == null && getView() != null) {
            mViewStubNoMagazine = getView().findViewById(R.id.view_stub_no_magazine);
            mViewStubNoMagazine.inflate();
        } else if (mViewStubNoMagazine != null) {
            mViewStubNoMagazine.setVisibility(View.VISIBLE);
        }
    }

    private void displayExploreInnerFragment() {
        // Looking the child up by tag stops a rebuilt view from adding a second
        // ExploreInnerFragment, because the child manager restores the existing one.
        exploreInnerFragment = (ExploreInnerFragment) getChildFragmentManager().findFragmentByTag("exploreInner");
        if (exploreInnerFragment == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            exploreInnerFragment = new ExploreInnerFragment();
            // A new child may start with null data, which arrives later through the same setters.
            exploreInnerFragment.setTabsWithMagazinesList(tabWithMagazines);
            exploreInnerFragment.setTypesWithCategory(typesWithCategory);
            exploreInnerFragment.setSelectedTabPosition(selectedTabPosition);
            exploreInnerFragment.setSelectedPagePosition(selectedPagePosition);
            transaction.replace(R.id.fragment_container, exploreInnerFragment, "exploreInner");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void loadMagazines() {
        isInProgress = true;
        mIpadTabsCall = remoteApiManager.getIpadTabsMagazineList();
        mIpadTabsCall.enqueue(new RetrofitCallback<Full_IpadTabs>(mDialogFragmentCallback) {
            @Override
            public void onResponse(Call<Full_IpadTabs> call, Response<Full_IpadTabs> response) {
                super.onResponse(call, response);
                // The call is done, so a retry or a rebuilt view loads again while no tabs came.
                mIpadTabsCall = null;
                // Results that arrive after the fragment has left its activity are ignored,
                // although the call field has already been cleared above.
                if (isAllowed() && ExploreFragment.this.isAdded()) {
                    mProgressViewStub.hideProgress();
                    if (response != null && response.body() != null && response.body().getResponse() != null) {
                        isInProgress = false;
                        // A STATUS_NO_MAGAZINE status shows the empty-state stub instead of the
                        // tabs. A response without a body only hides the progress and leaves
                        // isInProgress true.
                        if (response.body().getResponse().getStatus() != JCSIPConsts.STATUS_NO_MAGAZINE) {
                            tabWithMagazines = response.body().getResponse().getTabs();

                            if (tabWithMagazines != null) {
                                exploreInnerFragment.setTabsWithMagazinesList(tabWithMagazines);
                            }
                        } else {
                            showNoMagazine();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<Full_IpadTabs> call, Throwable t) {
                // Clearing the call lets the next onReTry request the tabs again. This runs even
                // when onDestroy cancelled the call.
                mIpadTabsCall = null;
                mProgressViewStub.hideProgress();
                showNoMagazine();
            }
        });
    }

    private void getTypesWithCategories() {
        mTypesCategoriesCall = remoteApiManager.getTypesWithTranslatedCategories();

        // This request does not touch the progress overlay, which follows only the tabs request.
        mTypesCategoriesCall.enqueue(new RetrofitCallback<Full_TypesCategories>(mDialogFragmentCallback) {
            @Override
            public void onResponse(Call<Full_TypesCategories> call, Response<Full_TypesCategories> response) {
                super.onResponse(call, response);
                // The call is done, so a retry or a rebuilt view loads again while no list came.
                mTypesCategoriesCall = null;
                if (isAllowed() && ExploreFragment.this.isAdded()) {
                    if (response != null && response.body() != null && response.body().getResponse() != null) {
                        typesWithCategories = response.body().getResponse().getTypeWithCategories();
                        setupCategories();
                    }
                }
            }

            @Override
            public void onFailure(Call<Full_TypesCategories> call, Throwable t) {
                // A failed request leaves the list null with no visible feedback, and the next
                // onReTry requests it again.
                mTypesCategoriesCall = null;
            }
        });
    }

    /**
     * The host must be a FragmentChangeActivity, and a detached fragment shows no dialog.
     */
    private void showFragmentDialog(DialogFragment fragment) {
        if (getActivity() != null) {
            ((FragmentChangeActivity) getActivity()).showDialog(fragment);
        }
    }

    @Override
    public void onDismiss() {
        // Called through OnReTryConnectionListener when the no-connection dialog is dismissed. It
        // navigates only if the host implements IShowLibrary.
        if (getActivity() instanceof IShowLibrary) {
            ((IShowLibrary) getActivity()).navigateToLibrary();
        }
    }
}
