/*
 * Checks that EndlessRecyclerViewScrollListener asks for another page only once real content is
 * there, and that it stops after a page comes back empty. A plain adapter over the items list
 * stands in for the issue grid, with one banner entry added before any page. The listener subclass
 * plays the owner: it appends up to PAGE items from a 45-item server and posts the insert notice.
 * layOutAndScrollToTheEnd drives each round by measuring, laying out, scrolling to the bottom and
 * then running the main looper, so posted notices land before the next round.
 */
package com.jaltetix.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Paging of the issue and category grids: scrolling to the end asks for the next 20, until a page is
 * empty; a row shown before the first page (the banner) asks for nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class EndlessRecyclerViewScrollListenerTest {

    /**
     * Items the simulated server holds; with PAGE at 20 the pages come out as 20, 20, 5 and then
     * an empty one.
     */
    private static final int SERVER_TOTAL = 45;
    private static final int PAGE = 20;

    @Test
    public void pagingLoadsTheNext20AndStopsAtTheEnd() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final RecyclerView recyclerView = new RecyclerView(activity);
        // Two columns and no span lookup, so the banner takes one cell like any other item.
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        final List<Integer> items = new ArrayList<>();
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        recyclerView.setAdapter(adapter);
        items.add(-1); // the banner row, there before the first page
        final List<Integer> requestedOffsets = new ArrayList<>();
        // The offset counts loaded items without the banner. After the first page it is 20, so the
        // slice is 20..39. Next comes 40..44, with end capped at 45, and then 45..45, which adds
        // nothing.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // The owner asks the server for the next page from its offset; the server has 45.
                final int offset = items.size() - 1;
                requestedOffsets.add(offset);
                final int end = Math.min(SERVER_TOTAL, offset + PAGE);
                for (int i = offset; i < end; i++) {
                    items.add(i);
                }
                // Posted rather than called directly because onLoadMore runs inside the scroll
                // callback; the idle in layOutAndScrollToTheEnd delivers it before the next round.
                // offset + 1 skips the banner row.
                view.post(() -> adapter.notifyItemRangeInserted(offset + 1, end - offset));
            }
        });
        layOutAndScrollToTheEnd(recyclerView);
        // With only the banner shown, reaching the end must not count as needing a page.
        assertEquals(0, requestedOffsets.size());
        // The first page is loaded by the owner itself.
        for (int i = 0; i < PAGE; i++) {
            items.add(i);
        }
        adapter.notifyDataSetChanged();

        // Eight rounds are more than the three requests need, so the later rounds show that
        // nothing more is asked after the empty page at offset 45.
        for (int i = 0; i < 8; i++) {
            layOutAndScrollToTheEnd(recyclerView);
        }

        assertEquals(Arrays.asList(20, 40, 45), requestedOffsets);
        // 45 server items plus the banner row.
        assertEquals(SERVER_TOTAL + 1, adapter.getItemCount());
    }

    private static void layOutAndScrollToTheEnd(RecyclerView recyclerView) {
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 400, 800);
        // Far beyond the content height (rows of 100 px in an 800 px view), so each round lands on
        // the last row.
        recyclerView.scrollBy(0, 100000);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
