/*
 * Checks how IssuesAdapter maps adapter positions to rows, with and without a banner. The
 * constructor's second argument is the banner callback. When it is non-null, position 0 is the
 * banner, the next position is the header showing list index 0, and the grid cells follow, so a
 * cell reports its adapter position minus the banner. show() binds four parsed issues in a tall
 * two-column grid so that every row gets a view holder, and click() taps that holder's view. One
 * shared event list records the banner, header and item callbacks in order for both adapters.
 */
package com.jaltetix.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jaltetix.data.magazinedata.Magazine;
import com.jaltetix.data.magazinedata.magazinelist.Full_MagazineList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.util.ArrayList;
import java.util.List;

/**
 * The issues grid: banner row first when there is one, then the header (list index 0),
 * then the grid; a tapped cell reports its list index.
 */
@RunWith(RobolectricTestRunner.class)
public class IssuesAdapterTest {

    @Test
    public void issuesGridPositionsWithAndWithoutBanner() throws Exception {
        List<String> events = new ArrayList<>();
        IssuesAdapter withBanner = new IssuesAdapter(listener(events), () -> events.add("banner"));
        RecyclerView withBannerView = show(withBanner, issues());
        // Four issues plus the banner: the banner, the header for issue 0, and three grid cells.
        assertEquals(5, withBanner.getItemCount());
        assertFalse(withBanner.isContentItem(0));
        assertFalse(withBanner.isContentItem(1));
        assertTrue(withBanner.isContentItem(2));
        click(withBannerView, 0);
        click(withBannerView, 1);
        // Adapter position 3 minus the banner row is list index 2, hence "item 2".
        click(withBannerView, 3);

        // A null banner callback leaves out the banner row, so the header moves to position 0.
        IssuesAdapter withoutBanner = new IssuesAdapter(listener(events), null);
        RecyclerView withoutBannerView = show(withoutBanner, issues());
        assertEquals(4, withoutBanner.getItemCount());
        assertFalse(withoutBanner.isContentItem(0));
        assertTrue(withoutBanner.isContentItem(1));
        click(withoutBannerView, 0);
        // Without the banner, adapter position 3 reports list index 3 unchanged.
        click(withoutBannerView, 3);

        // Both adapters write to the same list, so the expected order is the click order across
        // both halves of the test.
        assertEquals(java.util.Arrays.asList("banner", "header", "item 2", "header", "item 3"), events);
    }

    private static IssuesAdapter.OnItemClickListener listener(List<String> events) {
        return new IssuesAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                events.add("item " + position);
            }

            @Override
            public void onHeaderClick() {
                events.add("header");
            }
        };
    }

    /**
     * Builds four Magazine entries with IDs 1 to 4 through the same Simple XML classes the list
     * reply uses; false reads non-strictly.
     */
    private static List<Magazine> issues() throws Exception {
        StringBuilder xml = new StringBuilder("<Envelope><Response><Status>0</Status><GetMagazineList>");
        for (int i = 1; i <= 4; i++) {
            xml.append("<magazine><ID>").append(i).append("</ID><title>Issue ").append(i).append("</title></magazine>");
        }
        xml.append("</GetMagazineList></Response></Envelope>");
        return new Persister().read(Full_MagazineList.class, xml.toString(), false).getResponse().getMagazineList();
    }

    private static RecyclerView show(IssuesAdapter adapter, List<Magazine> issues) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recyclerView = new RecyclerView(activity);
        GridLayoutManager layoutManager = new GridLayoutManager(activity, 2);
        // Rows that are not content (the banner and the header) span both columns, and grid cells
        // take one each.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isContentItem(position) ? 1 : 2;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setData(issues);
        // A height of 20000 px lays out all five rows at once, so findViewHolderForAdapterPosition
        // finds a holder for every clicked position; the idle then runs anything posted during
        // layout.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 600, 20000);
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    private static void click(RecyclerView recyclerView, int adapterPosition) {
        // Needs the position to have a laid-out holder, or the lookup returns null before the
        // click.
        recyclerView.findViewHolderForAdapterPosition(adapterPosition).itemView.performClick();
    }
}
