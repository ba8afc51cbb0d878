/*
 * Robolectric checks of the home screen and three helpers. The home list must show one row per
 * title, and tapping a row must start the class at the same index of home_classes. ItemList built
 * either way must be equal. PeriodicTimer is driven by idling the main looper for set spans of
 * fake time. SelectiveDividerItemDecoration offsets are read for each child of a laid-out
 * RecyclerView whose holders all ask for a divider.
 */
package com.mivorio.dev137436.app221868;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void homeScreenListsItsEntriesAndOpensTheOneTapped() {
        // setup() takes the activity through create, start and resume, so the list and its adapter
        // exist before they are read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        String[] titles = home.getResources().getStringArray(R.array.home_titles);
        assertEquals(titles.length, list.getAdapter().getCount());
        // The tap below is checked by looking up the started class at the tapped index of
        // home_classes, so the two arrays must stay the same length.
        assertEquals(home.getResources().getStringArray(R.array.home_classes).length, titles.length);

        int last = titles.length - 1;
        // Both position and id are the last index; with, say, 5 titles they are 4, and
        // home_classes[4] is the class name expected below.
        list.performItemClick(null, last, last);
        Intent started = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(home.getResources().getStringArray(R.array.home_classes)[last], started.getComponent().getClassName());
    }

    @Test
    public void itemListEqualityHashAndText() {
        ItemList a = new ItemList();
        ItemList b = new ItemList(3);
        // ItemList() and ItemList(3) must be equal and hash alike, so the int argument must not
        // show in equals or hashCode.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, null);
        assertNotEquals(a, "list");
        assertEquals(ItemList.class.getName() + "{}", a.toString());
    }

    @Test
    public void periodicTimerTicksOncePerIntervalUntilStopped() {
        int[] ticks = {0};
        PeriodicTimer timer = new PeriodicTimer(() -> ticks[0]++);
        // The second start must not add a second schedule; one would push the count past 2 over
        // the 1000 ms idled below.
        timer.start();
        timer.start();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
        // After stop no tick may run, so the count stays 2 over another idled second.
        timer.stop();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, ticks[0]);
    }

    @Test
    public void dividerDecorationPadsTheEdgesAndDividedItems() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new Holder(new View(parent.getContext()));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // Measuring and laying out at 400 by 800 px makes the recycler bind its items, so
        // getChildAt(0), (1) and (2) return the three item views; without it there are no
        // children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 400, 800);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect rect = new Rect();
        // The state argument is null here; padding is material_padding in pixels, so the first
        // item must get no offset, the middle one at least two paddings on top, and the last one
        // padding below.
        decoration.getItemOffsets(rect, recycler.getChildAt(0), recycler, null);
        assertEquals(new Rect(0, 0, 0, 0), rect);
        decoration.getItemOffsets(rect, recycler.getChildAt(1), recycler, null);
        assertTrue(rect.top >= 2 * padding);
        decoration.getItemOffsets(rect, recycler.getChildAt(2), recycler, null);
        assertEquals(padding, rect.bottom);
    }

    /**
     * Every holder answers true to showDivider, so each item counts as divided as far as the
     * decoration's filter goes.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerFilter {
        Holder(View view) {
            super(view);
        }

        @Override
        public boolean showDivider() {
            return true;
        }
    }
}
