/*
 * Snap helper that, while autoSnap is true, lets LinearSnapHelper pick the view to snap to but
 * measures the snap distance from that view's start to the list's padded start instead of to the
 * center. findSnapView and calculateDistanceToFinalSnap both go through helperFor, which caches
 * one OrientationHelper and rebuilds it when the layout manager changes. Setting autoSnap to false
 * makes findSnapView return null, so no snap happens on its own, while distanceToStart remains
 * available to callers.
 */
package talmelia.pro.library.commons;

import android.view.View;

import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The listing viewer's snap helper: lines items up by their start. With autoSnap off it does not
 * snap by itself and only measures how far an item is from the start.
 */
public class StartSnapHelper extends LinearSnapHelper {
    public boolean autoSnap = true;
    public OrientationHelper orientationHelper = null;

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        // Only the scrolling axis gets a distance, and the other stays 0; a view starting 30 px
        // past the padded start gives a scroll of 30.
        out[layoutManager.canScrollHorizontally() ? 0 : 1] = distanceToStart(targetView, helperFor(layoutManager));
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Called first so that orientationHelper is ready even when autoSnap is off and no view is
        // returned.
        helperFor(layoutManager);
        return autoSnap ? super.findSnapView(layoutManager) : null;
    }

    /** How far the view's start is past the list's start (negative: before it). */
    public int distanceToStart(View targetView, OrientationHelper helper) {
        return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    }

    private OrientationHelper helperFor(RecyclerView.LayoutManager layoutManager) {
        // The cached helper is replaced when the layout manager changes, because a helper measures
        // through the manager it was created for.
        if (orientationHelper == null || orientationHelper.getLayoutManager() != layoutManager)
            orientationHelper = layoutManager.canScrollHorizontally() ? OrientationHelper.createHorizontalHelper(layoutManager)
                    : OrientationHelper.createVerticalHelper(layoutManager);
        return orientationHelper;
    }
}
