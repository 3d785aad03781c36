/*
 * Checks how ColumnGridLayoutManager, built for two columns, sets its span count from the width
 * its RecyclerView is laid out at. Under the large-screen qualifier the count follows the grid's
 * width relative to the screen; otherwise it stays at two.
 */
package com.teldedor.lagust12;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /** Lays out a grid of two columns, the given part of the screen wide, and gives its span count. */
    private static int spanCountOfAGrid(double screens) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        grid.setLayoutManager(manager);
        // The width is the fraction times the screen width: 2 lays the grid out twice as wide as
        // the screen, 0.5 at half.
        activity.setContentView(grid, new ViewGroup.LayoutParams((int) (screens * DisplayUtils.getScreenWidth(activity)), 100));
        // Idling runs the pending layout pass, so the manager has seen its width before the span
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheColumnsFollowTheGridWidth() {
        // Twice the screen width gives 4 and half gives 1, which is two columns per screen width.
        assertEquals(4, spanCountOfAGrid(2));
        assertEquals(1, spanCountOfAGrid(0.5));
    }

    @Test
    public void onASmallScreenTheColumnsStay() {
        assertEquals(2, spanCountOfAGrid(2));
    }
}
