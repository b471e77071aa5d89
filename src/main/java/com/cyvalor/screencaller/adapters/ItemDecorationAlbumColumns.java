package com.cyvalor.screencaller.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves gridSpacing pixels between the columns and between the rows of a grid of gridSize
 * columns, none at its outer edges; every cell gives up the same width.
 */
public class ItemDecorationAlbumColumns extends RecyclerView.ItemDecoration {
    private final int gridSpacing;
    private int gridSize;

    public ItemDecorationAlbumColumns(int gridSpacing, int gridSize) {
        this.gridSpacing = gridSpacing;
        this.gridSize = gridSize;
    }

    /**
     * Offsets are worked out from the current value at each layout, so a change takes effect at
     * the next layout.
     */
    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Assumes items fill each row left to right. A gridSize of 0 throws ArithmeticException
        // here.
        int column = position % gridSize;
        // Example: 3 columns, 6 px: the columns get left/right 0/4, 2/2 and 4/0; rows after the
        // first get 6 px on top.
        outRect.set(column * gridSpacing / gridSize, position >= gridSize ? gridSpacing : 0,
                gridSpacing - (column + 1) * gridSpacing / gridSize, 0);
    }
}
