package com.jaltetix.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltetix.glide.utils.Glide;
import com.jaltetix.JaltetixApplication;
import com.jaltetix.R;
import com.jaltetix.adapter.ExplorePagerCategoryAdapter;
import com.jaltetix.data.category.Category;
import com.jaltetix.data.category.TopCategory;
import com.jaltetix.fragment.explore.ExplorePagerCategoryFragment;
import com.jaltetix.glide.models.GlideImage;
import com.jaltetix.interfaces.CurrentPageAttachListener;
import com.jaltetix.interfaces.IShowLibrary;
import com.jaltetix.utils.UrlParserUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Portrait-only screen for one top category. Tab 0 is "Popular" for the category itself, followed
 * by one tab per sub-category. A collapsing header shows a background image that follows the
 * selected tab.
 */
public class ExplorePagerCategoryActivity extends ParentSupportDialogActivity implements AppBarLayout
		.OnOffsetChangedListener, CurrentPageAttachListener, IShowLibrary {

	private View viewTransparent;
	private AppBarLayout appBarLayout;
	private CollapsingToolbarLayout collapsingToolbarLayout;
	private List<Category> categories;
	private ExplorePagerCategoryAdapter explorePagerCategoryAdapter;
	private TopCategory topCategory;
	private List<String> categoryNames;
	private ImageView ivBackground;
	private String subCategoryUrl;
    private String topCategoryUrl;
	private Toolbar toolBar;
	private TextView tvCancel, tvToolBarTitle;
	private String topKey;
	private List<Integer> currentPositions = new ArrayList<>();

	protected AnimationDrawable frameAnimation;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up only when isOrientationPortrait returns true. Otherwise every view
		// field stays null.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.explore_pager_category_layout);

		if (JaltetixApplication.isOrientationPortrait()) {

			collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
			appBarLayout = (AppBarLayout) findViewById(R.id.layout_appbar);
			ivBackground = (ImageView) findViewById(R.id.iv_background);
			viewTransparent = findViewById(R.id.view_transparent);
			appBarLayout.addOnOffsetChangedListener(this);
			tvToolBarTitle = (TextView) findViewById(R.id.toolbar_title);

			// handleIntent must run after ivBackground is found, because it loads the first
			// background into it. It must also run before setUpViewPager, which reads
			// categoryNames and categories.
			handleIntent();
			setupToolbar();
			tvToolBarTitle.setText(topKey);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
			setUpViewPager();
		}
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_explore, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.menu_search:
				startSearchActivity();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	@Override
	public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
		// The background is hidden only when exactly half the bar height has scrolled off. Alpha
		// rises with the scroll: with height 400 and offset -100, alpha is 100 / 200 = 0.5.
		if (offset == -appBarLayout.getHeight() / 2) {
			ivBackground.setVisibility(View.GONE);
		} else ivBackground.setVisibility(View.VISIBLE);
		float alphaOffset = Math.abs(offset / (float) (appBarLayout.getHeight() / 2));
		viewTransparent.setAlpha(alphaOffset);

	}

	/**
	 * Records each page attached since the last selection. The page selection listener clears the
	 * list.
	 */
	@Override public void onCurrentPageAttach(int position) {
		currentPositions.add(position);
	}

	private void setupToolbar() {
		toolBar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void setUpViewPager() {
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		// Keeps one page on each side alive, so neighbouring pages attach and report through
		// onCurrentPageAttach.
		viewPager.setOffscreenPageLimit(1);
		setUpViewPager(viewPager);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override public void onPageSelected(int position) {
				super.onPageSelected(position);
				String selectedUrl = getCollapsingBackgroundUrl(position);
				gDisplayImage(new GlideImage(selectedUrl), ivBackground);

				// Preload backgrounds of the other attached pages
				for (int i = 0; i < currentPositions.size(); i++) {
					// Integer.equals compares values. The selected page is skipped because its
					// image is already being displayed.
					if (!currentPositions.get(i).equals(position)) {
						gLoadImage(new GlideImage(getCollapsingBackgroundUrl(currentPositions.get(i))));
					}
				}
				currentPositions.clear();
			}
		});
	}

	/**
	 * Position 0 builds the top category URL. Other positions build the sub-category URL from both
	 * keys. Returns "" when topCategory is null.
	 */
	private String getCollapsingBackgroundUrl(int position) {
		String url = "";
		if (topCategory != null) {
			String subCategoryKey = categories.get(position).getKey();
			String topCategoryKey = topCategory.getKey();
			url = position == 0 ? UrlParserUtils.topCategoryUrlParser(topCategoryUrl,
					topCategoryKey,
					"R", "2") : UrlParserUtils
					.subCategoryUrlParser(subCategoryUrl,topCategoryKey,
							subCategoryKey,
							"R", "2");
		}
		return url;
	}

	private void setUpViewPager(ViewPager viewPager) {
		explorePagerCategoryAdapter = new ExplorePagerCategoryAdapter(getSupportFragmentManager());
		// After handleIntent, categoryNames and categories have the same size and order, so
		// index i gives both the tab title and its category id.
		for (int i = 0; i < categoryNames.size(); i++) {
			ExplorePagerCategoryFragment explorePagerCategoryFragment = new
					ExplorePagerCategoryFragment();
			explorePagerCategoryFragment.setCategoryId(categories.get(i).getId());
			explorePagerCategoryAdapter.addFrag(explorePagerCategoryFragment);
		}
		explorePagerCategoryAdapter.addFragmentTitleList(categoryNames);
		viewPager.setAdapter(explorePagerCategoryAdapter);
	}

	private void handleIntent() {
		Intent intent = getIntent();

		Bundle topCategoryBundle = intent.getBundleExtra("BUNDLE_TOP_CATEGORY");
		if (topCategoryBundle != null) {
			topCategory = topCategoryBundle.getParcelable("TOP_CATEGORY");
		} else {
			topCategory = intent.getParcelableExtra("TOP_CATEGORY");
		}

		subCategoryUrl = intent.getStringExtra("SUB_CATEGORY_URL");
        topCategoryUrl = intent.getStringExtra("TOP_CATEGORY_URL");

        // A top category without sub-categories has no list; it still gets its "Popular" tab.
        categories = topCategory.getCategories() != null ? topCategory.getCategories() : new ArrayList<Category>();
		topKey = topCategory.getKey();
		// The key must be non-empty. This turns "SPORTS" into "Sports".
		topKey = topKey.substring(0, 1).toUpperCase() + topKey.substring(1).toLowerCase();
		// The first tab shows the popular items of the top category itself
		Category category = new Category();
		category.setId(topCategory.getId());

		// Inserts an id-only category at index 0 so list positions match tab positions, with tab 0
		// being "Popular".
		categories.add(0, category);
		if (topCategory != null) {
			if (categoryNames == null) categoryNames = new ArrayList<>();
			for (int i = 0; i < categories.size(); i++) {
				if (i == 0) categoryNames.add("Popular");
				else categoryNames.add(categories.get(i).getName());
			}
		}

		// Shows the background for tab 0 and prefetches the one for tab 1, if there is one.
		gDisplayImage(new GlideImage(getCollapsingBackgroundUrl(0)), ivBackground);
		if (categories.size() > 1) gLoadImage(new GlideImage(getCollapsingBackgroundUrl(1)));
	}

	private void gDisplayImage(GlideImage glideImage, ImageView ivCover) {
		Glide.with(JaltetixApplication.getContext(), 1)
				.load(glideImage)
				.skipMemoryCache(false)
				.into(ivCover);
	}

	private void gLoadImage(GlideImage glideImage) {
		// Loads without a target view, only to warm Glide's cache for a later gDisplayImage.
		Glide.with(JaltetixApplication.getContext(), 1)
				.load(glideImage)
				.skipMemoryCache(false)
				.into(-1, -1);
	}

	/**
	 * Returns to the library and clears the activities above FragmentChangeActivity.
	 */
	@Override public void navigateToLibrary() {
		Intent showLibraryIntent = new Intent(this, FragmentChangeActivity.class);
		showLibraryIntent.putExtra("request_show_library", true);
		showLibraryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(showLibraryIntent);
		finish();
	}
}
