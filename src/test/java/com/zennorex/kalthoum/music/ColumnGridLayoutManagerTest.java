/*
 * Checks that ColumnGridLayoutManager changes its span count on a screen with the large qualifier
 * and keeps the given count elsewhere. Both tests go through laidOutSpanCount, which lays out a
 * RecyclerView built with 2 spans inside a real activity and reads the count back afterwards.
 */
package com.zennorex.kalthoum.music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    @Rule
    public final ServiceHost host = new ServiceHost();

    /**
     * The span count once a RecyclerView twice as wide as the screen is laid out with 2 spans.
     */
    private int laidOutSpanCount() {
        Activity activity = host.launch(Activity.class).get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The fixed LayoutParams give the view a width of 2 × widthPixels whatever the window
        // size, so with 2 spans each span starts about one screen wide.
        activity.setContentView(view, new ViewGroup.LayoutParams(2 * screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // Drains the loopers so the layout pass, during which the span count can change, has run
        // before the count is read.
        host.run();
        return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void aLargeScreenTakesTheColumnsClosestToHalfTheScreen() {
        // Under the large qualifier the count read back is 4, not the 2 passed in.
        assertEquals(4, laidOutSpanCount());
    }

    @Test
    public void otherScreensKeepTheGivenCount() {
        assertEquals(2, laidOutSpanCount());
    }
}
