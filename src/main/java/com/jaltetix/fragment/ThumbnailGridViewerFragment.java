/*
 * Shows a magazine's page thumbnails in a grid so the user can jump to a page. onCreate reads the
 * magazine, the caller direction, optional preview page positions and the selected page from the
 * arguments bundle. onCreateView sets the toolbar, sizes the grid and adapter from the layout type
 * and orientation, and scrolls to the item that holds the selected page. A tap reads the page
 * position from the tapped view's tag, pops this fragment off the back stack and reports the
 * position to the BackPressedListener. The host context must implement OnToolbarChangeListener.
 */
package com.jaltetix.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.adapter.NumberedAdapter;
import com.jaltetix.constants.JaltetixConsts;
import com.jaltetix.customview.MarginDecoration;
import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.magazinemobilefull.MagazineMobileFull;
import com.jaltetix.interfaces.BackPressedListener;
import com.jaltetix.interfaces.OnToolbarChangeListener;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailGridViewerFragment extends Fragment {


    /**
     * Bundle keys shared by newFragment and onCreate; all of them except KEY_IS_LANDSCAPE must be
     * present, or onCreate throws.
     */
    private static final String KEY_MAGAZINE_MOBILE_FULL = "key_";
    private static final String KEY_DIRECTION_FROM = "key_direction_from";
    private static final String KEY_PREVIEW_PAGE_POSITIONS = "key_preview_page_positions";
    private static final String KEY_SELECTED_POSITION = "key_selected_position";
    private static final String KEY_IS_LANDSCAPE = "key_is_landscape";

    private OnToolbarChangeListener toolbarCallback;
    private NumberedAdapter thumbnailGridAdapter;
    private BackPressedListener backPressedListener;

    private MagazineMobileFull magazineMobileFull;

    /**
     * Page positions shown in preview mode; this stays null unless the arguments carried a list,
     * and isPreview is set together with it.
     */
    private List<Integer> previewPagePositions;

    private String magazineId;
    private String layoutType;
    private int magazineWidth, magazineHeight;
    private long lastModified;
    /**
     * selectedIndex is the grid item to scroll to, while selectedPos is the page position; the two
     * differ in portrait layouts other than single_spread.
     */
    private int selectedIndex;
    private int directionFrom;
    private int selectedPos;
    private boolean isPreview;
    private boolean isFromLandscape;

    private GridLayoutManager gridLayoutManager;

    /**
     * previewPagePositions may be null for a full-magazine grid; the key is still stored, which
     * satisfies the check in onCreate. The listener is kept in a field rather than the bundle, so
     * it lasts across configuration changes only through the retained instance.
     */
    public static ThumbnailGridViewerFragment newFragment(MagazineMobileFull magazineMobileFull, int directionFrom, ArrayList<Integer> previewPagePositions, int selectedPosition, BackPressedListener backPressedListener, boolean isLandscape) {
        ThumbnailGridViewerFragment fragment = new ThumbnailGridViewerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_MAGAZINE_MOBILE_FULL, magazineMobileFull);
        bundle.putInt(KEY_DIRECTION_FROM, directionFrom);
        bundle.putIntegerArrayList(KEY_PREVIEW_PAGE_POSITIONS, previewPagePositions);
        bundle.putInt(KEY_SELECTED_POSITION, selectedPosition);
        bundle.putBoolean(KEY_IS_LANDSCAPE, isLandscape);
        fragment.setArguments(bundle);
        fragment.setBackPressListener(backPressedListener);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps fields such as selectedIndex and backPressedListener across
        // configuration changes, and the savedInstanceState check in onCreateView relies on this.
        setRetainInstance(true);
        Bundle arguments = getArguments();
        // A missing landscape flag is accepted and read as false.
        if (arguments == null || !arguments.containsKey(KEY_MAGAZINE_MOBILE_FULL)|| !arguments.containsKey(KEY_SELECTED_POSITION) ||!arguments.containsKey(KEY_DIRECTION_FROM) || !arguments.containsKey(KEY_PREVIEW_PAGE_POSITIONS)) {
            throw new RuntimeException("Insufficient input to " + ThumbnailGridViewerFragment.class.getCanonicalName());
        }
        magazineMobileFull = arguments.getParcelable(KEY_MAGAZINE_MOBILE_FULL);
        // If the parcel has no magazine, the id and size fields keep their defaults of null and
        // zero.
        if (magazineMobileFull != null && magazineMobileFull.getMagazine() != null) {
            Magazine magazine = magazineMobileFull.getMagazine();
            magazineId = magazine.getId();
            magazineWidth = magazine.getWidth();
            magazineHeight = magazine.getHeight();
        }
        directionFrom = arguments.getInt(KEY_DIRECTION_FROM);
        ArrayList<Integer> previewPagePositions = arguments.getIntegerArrayList(KEY_PREVIEW_PAGE_POSITIONS);
        // A null list means the whole magazine is shown; any non-null list, even an empty one,
        // switches to preview mode.
        if (previewPagePositions != null) {
            if (this.previewPagePositions == null) {
                this.previewPagePositions = new ArrayList<Integer>();
            }
            this.previewPagePositions.addAll(previewPagePositions);
            isPreview = true;
        }

        selectedPos = arguments.getInt(KEY_SELECTED_POSITION);
        isFromLandscape = arguments.getBoolean(KEY_IS_LANDSCAPE);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement OnToolbarChangeListener; otherwise attaching fails with a
        // ClassCastException that names the context.
        try {
            toolbarCallback = (OnToolbarChangeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_layout, container, false);


        toolbarCallback.onPercentVisibilityChanged(false);
        // Opened from the reader it shows the page preview title, from the share screen the share one.
        if (directionFrom == JaltetixConsts.MAGAZINE_READER){
            toolbarCallback.onTitleChanged(getResources().getString(R.string.title_page_preview));
        } else {
            toolbarCallback.onTitleChanged(getResources().getString(R.string.title_share_from));
        }

        RecyclerView thumbnailRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        thumbnailRecyclerView.addItemDecoration(new MarginDecoration(getActivity(), R.dimen.redesign_thumbnail_margin));
        // Starts with one column; setGridNumColumns sets the real span count once the layout type
        // is known.
        gridLayoutManager = new GridLayoutManager(getActivity(), 1);
        thumbnailRecyclerView.setLayoutManager(gridLayoutManager);
        thumbnailRecyclerView.setHasFixedSize(true);
        Magazine magazine = magazineMobileFull.getMagazine();
        layoutType = magazine.getLayoutType();
        lastModified =   magazine.getLastModified();
        int thumbnailListCount;
        // In preview mode only the listed pages count, so a preview of 4 positions gives 4
        // thumbnails however long the magazine is.
        if (!isPreview) {
            thumbnailListCount = magazine.getPageCount();
        } else {
            thumbnailListCount = previewPagePositions.size();
        }
        int itemCount;
        // Other layouts pair pages: 10 pages give 10 / 2 + 1 = 6 items, and 11 pages also give 6,
        // because integer division drops the remainder.
        if (layoutType.equals("single_spread")) {
            itemCount = thumbnailListCount;
        } else {
            itemCount = thumbnailListCount / 2 + 1;
        }
        thumbnailGridAdapter = new NumberedAdapter(getContext(), itemCount);
        // This must follow the creation of the adapter and layout manager and the read of
        // layoutType above, since setGridNumColumns uses all three.
        setGridNumColumns();

        // Runs only on a fresh start; after recreation the retained selectedIndex is kept.
        if (savedInstanceState == null) {
            if(!JaltetixApplication.isOrientationPortrait() || layoutType.equals("single_spread")) {
                // landscape or single spread: one page per item
                selectedIndex = selectedPos;
            } else {
                // portrait with spreads: two pages per item
                if (selectedPos % 2 == 0) {
                    // Even position p maps to p / 2 and odd p to p / 2 + 1, so positions 1 and 2
                    // land on item 1, 3 and 4 on item 2, and position 0 alone on item 0.
                    selectedIndex = selectedPos / 2;
                } else {
                    selectedIndex = selectedPos / 2 + 1;
                }
            }
        }

        // The adapter gets both the item index and the raw page position, along with the landscape
        // flag passed by the caller.
        thumbnailGridAdapter.setSelectedPos(selectedIndex, selectedPos, isFromLandscape);
        gridLayoutManager.scrollToPosition(selectedIndex);
        thumbnailRecyclerView.setAdapter(thumbnailGridAdapter);
        // The page comes from the tapped view's tag, not the adapter position, so the adapter must
        // tag each item view with an Integer; the back stack is popped before the listener is
        // told.
        thumbnailGridAdapter.setItemClickListener((int position, View v) -> {
            selectedPos = (int) v.getTag();
            getFragmentManager().popBackStack();
            if (backPressedListener != null) {
                backPressedListener.onBackPressed(selectedPos);
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity; onAttach sets it again.
        toolbarCallback = null;
    }

    private void setBackPressListener(BackPressedListener listener) {
        // A null listener leaves any existing one in place.
        if (listener != null) {
            backPressedListener = listener;
        }
    }

    private void setGridNumColumns() {
        int spanCount;

        // Portrait uses 1 column on phones and 2 on tablets, doubled to 2 or 4 for single_spread;
        // landscape uses 2 or 3 whatever the layout type.
        if (JaltetixApplication.isOrientationPortrait()) {
            if (DeviceMetricsUtils.isTablet()) spanCount = 2;
            else spanCount = 1;

            if (layoutType.equals("single_spread")) spanCount=spanCount*2;
                gridLayoutManager.setSpanCount(spanCount);
        } else {
            if (DeviceMetricsUtils.isTablet()) spanCount = 3;
            else spanCount = 2;
            gridLayoutManager.setSpanCount(spanCount);

        }
        // The adapter gets the same span count as the grid through setItemSize, after the magazine
        // details it needs.
        thumbnailGridAdapter.setMagazineSize(magazineWidth,magazineHeight);
        thumbnailGridAdapter.setPreviewPagePositions(previewPagePositions);
        thumbnailGridAdapter.setLayoutType(layoutType);
        thumbnailGridAdapter.setMagazineInfo(magazineId, lastModified);
        thumbnailGridAdapter.setItemSize(spanCount);
    }

}
