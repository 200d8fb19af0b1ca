/*
 * Shows a list or grid of categories and, when an item is tapped, opens the next layer of the
 * category browser. The owner configures the fragment through its setters (data, image URLs, item
 * size and layer), either before or after the view exists. onCreateView builds the RecyclerView
 * and hands the stored state to a TypesWithCategoryAdapter; setters called after that also push
 * their updates to the adapter. In the top layer, a tap opens a category screen carrying the
 * chosen TopCategory. In the sub-category layer, a tap opens the sub-category screen with the
 * chosen Category's id and name.
 */
package com.jaltetix.fragment.explore;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.activity.ExplorePagerCategoryActivity;
import com.jaltetix.activity.FragmentChangeActivity;
import com.jaltetix.activity.tablet.ExploreTabCategoryActivity;
import com.jaltetix.activity.tablet.ExploreTabSubCategoryActivity;
import com.jaltetix.adapter.TypesWithCategoryAdapter;
import com.jaltetix.constants.IntentConstants;
import com.jaltetix.data.category.Category;
import com.jaltetix.data.category.CategoryImages;
import com.jaltetix.data.category.TopCategory;
import com.jaltetix.data.category.TypesWithCategory;
import com.jaltetix.interfaces.OnToolbarListener;
import com.jaltetix.interfaces.OnToolbarTitleListener;
import com.jaltetix.utils.metrics.DeviceMetricsUtils;

import java.util.ArrayList;

public class CategoryFragment extends Fragment {

    /**
     * Chooses which list a tapped position indexes into: topCategories when false, and the
     * categories of topCategory when true.
     */
    private boolean isSubCategoryLayer;
    /**
     * Read only in onCreateView, so setCategoryGridItemDimen must run before the view is built for
     * the size to reach the adapter.
     */
    private int itemDimen;


    private String title;
    private RecyclerView categoryGridView;
    private TypesWithCategoryAdapter typesWithCategoryAdapter;
    private ArrayList<TopCategory> topCategories;
    private int categoryColumnCount;

    private String subCategoryUrl;
    private String topCategoryUrl;
    private TopCategory topCategory;

    private OnToolbarTitleListener toolBarTitleCallback;
    private OnToolbarListener toolBarCallback;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Only a FragmentChangeActivity host gets the toolbar callbacks, and other hosts leave
            // both null. A host of that type that lacks either interface fails the cast, and the
            // exception is rethrown with the context text appended.
            if (context instanceof FragmentChangeActivity) {
                toolBarTitleCallback = (OnToolbarTitleListener) context;
                toolBarCallback = (OnToolbarListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.category_layout, null);
        RecyclerView.LayoutManager layoutManager;
        categoryGridView = view.findViewById(R.id.grid_category);

        // On tablets the count 5 is stored, but the list uses a single-line LinearLayoutManager:
        // it scrolls horizontally in portrait and vertically otherwise. Phones get a 4-column grid
        // instead.
        if (DeviceMetricsUtils.isTablet()) {
            categoryColumnCount = 5;
            layoutManager = new LinearLayoutManager(getActivity());
            if (JaltetixApplication.getPageOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
            } else {
                ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
            }
        } else {
            categoryColumnCount = 4;
            layoutManager = new GridLayoutManager(getActivity(), categoryColumnCount);
        }
        categoryGridView.setLayoutManager(layoutManager);
        categoryGridView.setHasFixedSize(true);
        typesWithCategoryAdapter = new TypesWithCategoryAdapter();
        typesWithCategoryAdapter.setItemDimen(itemDimen);
        typesWithCategoryAdapter.setOnItemClickListener(new TypesWithCategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The adapter position is assumed to index the same list the adapter shows for
                // this layer. While the relevant data is still null, a tap does nothing.
                if (!isSubCategoryLayer) {
                    if (topCategories != null) {
                        displayLayer2Category(topCategories.get(position));
                    }
                } else {
                    if (topCategory != null) {
                        Category category = topCategory.getCategories().get(position);
                        displayLayer3Category(category.getId(), category.getName());
                    }
                }
            }
        });
        categoryGridView.setAdapter(typesWithCategoryAdapter);
        // Hands over whatever the setters stored before the view existed. Values that were never
        // set reach the adapter as null.
        typesWithCategoryAdapter.setTopCategories(topCategories);
        typesWithCategoryAdapter.setCategoryUrls(topCategoryUrl, subCategoryUrl);
        typesWithCategoryAdapter.setTopCategory(topCategory);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        toolBarTitleCallback = null;
    }

    /**
     * Appends rather than replaces, so delivering the same 3 top categories twice leaves 6
     * entries. It expects getCategoryImages() to return a non-null object.
     */
    public void setTypesWithCategory(TypesWithCategory typesWithCategory) {
        if (typesWithCategory != null) {
            if (topCategories == null) {
                topCategories = new ArrayList<>();
            }

            CategoryImages categoryImages = typesWithCategory.getCategoryImages();
            subCategoryUrl = categoryImages.getSubCategory();
            topCategoryUrl = categoryImages.getTopCategory();

            topCategories.addAll(typesWithCategory.getTopCategories());
            // Before onCreateView the data is only stored, and it is handed to the adapter when
            // the view is built.
            if (typesWithCategoryAdapter != null) {
                typesWithCategoryAdapter.setTopCategories(topCategories);
                typesWithCategoryAdapter.setCategoryUrls(topCategoryUrl, subCategoryUrl);
            }
        }
    }

    /**
     * A null argument keeps the previously stored topCategory. The adapter, however, receives the
     * argument as passed, because the parameter shadows the field.
     */
    public void setTopCategory(TopCategory topCategory) {
        if (topCategory != null) {
            this.topCategory = topCategory;
        }
        if (typesWithCategoryAdapter != null) {
            typesWithCategoryAdapter.setCategoryUrls(topCategoryUrl, subCategoryUrl);
            typesWithCategoryAdapter.setTopCategory(topCategory);
        }
    }

    /**
     * Only stores the URLs. The adapter picks them up in onCreateView or on the next call to
     * setTypesWithCategory or setTopCategory.
     */
    public void setCategoryUrls(String topCategoryUrl, String subCategoryUrl) {
        this.topCategoryUrl = topCategoryUrl;
        this.subCategoryUrl = subCategoryUrl;
    }

    public void setCategoryGridItemDimen(int width) {
        this.itemDimen = width;
    }

    public void setSubCategoryLayer(boolean subCategoryLayer) {
        isSubCategoryLayer = subCategoryLayer;
    }

    private void displayLayer2Category(TopCategory topCategory) {
        startActivity(topCategory);
    }

    private void displayLayer3Category(String categoryId, String categoryName) {
        startActivity(categoryId, categoryName);
    }

    /**
     * The target activity depends on device type. The top category travels as a Parcelable inside
     * a nested Bundle under BUNDLE_TOP_CATEGORY, next to the two URL extras.
     */
    private void startActivity(TopCategory topCategory) {
        Intent categoryIntent;
        if (DeviceMetricsUtils.isTablet()) {
            categoryIntent = new Intent(getContext(), ExploreTabCategoryActivity.class);
        } else {
            categoryIntent = new Intent(getContext(), ExplorePagerCategoryActivity.class);
        }
        // The URLs are the ones stored at tap time, and they are null if no setter supplied them.
        categoryIntent.putExtra(IntentConstants.SUB_CATEGORY_URL, subCategoryUrl);
        categoryIntent.putExtra(IntentConstants.TOP_CATEGORY_URL, topCategoryUrl);

        Bundle bundle = new Bundle();
        bundle.putParcelable(IntentConstants.TOP_CATEGORY, topCategory);
        categoryIntent.putExtra(IntentConstants.BUNDLE_TOP_CATEGORY, bundle);

        startActivity(categoryIntent);
    }

    /**
     * Always targets the tablet sub-category activity, whatever the device type.
     */
    private void startActivity(String categoryId, String categoryName) {
        Intent subCategoryIntent = new Intent(getContext(), ExploreTabSubCategoryActivity.class);
        subCategoryIntent.putExtra(IntentConstants.CATEGORY_ID, categoryId);
        subCategoryIntent.putExtra(IntentConstants.CATEGORY_NAME, categoryName);

        startActivity(subCategoryIntent);
    }
}
