package com.garnelix.utilities;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the item nearest the start edge of a horizontal list to that edge.
 */
public class StartSnapHelper extends LinearSnapHelper {

    private OrientationHelper horizontalHelper;
    private RecyclerView.LayoutManager helperLayoutManager;

    /**
     * Only the x distance is set and y stays 0. An item starting 40 px from the left with 16 px
     * start padding scrolls 24 px.
     */
    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = getHelper(layoutManager).getDecoratedStart(targetView) - getHelper(layoutManager).getStartAfterPadding();
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Other layout managers and vertical lists keep the parent's centre snapping.
        if (!(layoutManager instanceof LinearLayoutManager) || !layoutManager.canScrollHorizontally()) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
        int first = linearLayoutManager.findFirstVisibleItemPosition();
        // At the end of the list the last item stays fully shown instead of snapping back.
        if (first == RecyclerView.NO_POSITION
                || linearLayoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.getItemCount() - 1) {
            // null means no snap. This covers an empty list, where the position is NO_POSITION.
            return null;
        }
        View firstView = layoutManager.findViewByPosition(first);
        OrientationHelper helper = getHelper(layoutManager);
        // More than half of the first item shown snaps to it, otherwise to the next one.
        if (helper.getDecoratedEnd(firstView) >= helper.getDecoratedMeasurement(firstView) / 2
                && helper.getDecoratedEnd(firstView) > 0) {
            // A 200 px item whose end is at 120 px snaps to itself. With its end at 80 px, the
            // list snaps to the next item.
            return firstView;
        }
        // null if the next item is not laid out, which also means no snap.
        return layoutManager.findViewByPosition(first + 1);
    }

    /**
     * An OrientationHelper is tied to one layout manager, so it is rebuilt when a different one is
     * passed.
     */
    private OrientationHelper getHelper(RecyclerView.LayoutManager layoutManager) {
        if (horizontalHelper == null || helperLayoutManager != layoutManager) {
            horizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
            helperLayoutManager = layoutManager;
        }
        return horizontalHelper;
    }
}
