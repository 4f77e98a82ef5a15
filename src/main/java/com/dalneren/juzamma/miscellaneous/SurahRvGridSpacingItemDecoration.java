/*
 * Spaces the items of a grid RecyclerView: columns get horizontal gaps, and every row after the
 * first gets rowSpacing above it.
 */
package com.dalneren.juzamma.miscellaneous;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SurahRvGridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int rowSpacing;
    private int columnSpacing;

    public SurahRvGridSpacingItemDecoration(int spanCount, int rowSpacing, int columnSpacing) {
        this.spanCount = spanCount;
        this.rowSpacing = rowSpacing;
        this.columnSpacing = columnSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount;

        // Each column gets both sides, so with any span count every gap and item width is equal.
        outRect.right = columnSpacing / 2 - (column + 1) * (columnSpacing / 2) / spanCount;
        outRect.left = (column * (columnSpacing / 2)) / spanCount;

        if (position >= spanCount) {
            outRect.top = rowSpacing;
        }
    }
}
