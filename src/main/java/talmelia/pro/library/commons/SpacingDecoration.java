/*
 * Adds a fixed gap after every item of a RecyclerView by setting one side of each item's offset
 * rectangle.
 */
package talmelia.pro.library.commons;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of 10 dp after each item of a list: below it, or to its right when horizontal.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {
    final int space;
    final boolean horizontal;

    public SpacingDecoration(Context context, boolean horizontal) {
        // Converts 10 dp to pixels and rounds to the nearest pixel; at density 2.625 this gives
        // 26.75, which truncates to 26.
        this.space = (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f);
        this.horizontal = horizontal;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the trailing side is set, so no gap appears before the first item.
        if (horizontal)
            outRect.right = space;
        else
            outRect.bottom = space;
    }
}
