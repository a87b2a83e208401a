package com.mivorio.dev653135.app1048174;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Provides methods for selectively displaying a divider when drawing a {@link RecyclerView}. Selective in this
 * context means that implementors of {@link Selectable} can determine for each view if a divider needs to be drawn.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Interface to indicate if the view holder is eligible for drawing a divider.
     */
    public interface Selectable {
        /**
         * Return true to have a divider drawn before this holder's view. Holders that do not
         * implement this fall back to defaultSelected.
         */
        boolean isSelectable();
    }

    private Drawable divider;

    /**
     * Result used for view holders that do not implement {@link Selectable}.
     */
    private boolean defaultSelected;

    /**
     * Orientation of the list this decorator is for.
     */
    private int orientation;

    /**
     * Indicates if there is a header view.
     */
    private boolean hasHeader;

    /**
     * Extra offset added in front of each divider.
     */
    private int dividerPadding;

    /**
     * Value for both top (header) and bottom (footer).
     */
    private int edgeOffset;

    /**
     * Creates a new {@link SelectiveDividerItemDecoration} instance.
     *
     * @param context     to use w.r.t. theme attributes when creating the divider image.
     * @param attrs       to use w.r.t. theme styling for creating the divider image.
     * @param orientation of the list this decorator is for.
     */
    public SelectiveDividerItemDecoration(final Context context, final AttributeSet attrs, final int orientation) {
        // The divider is taken from the theme's listDivider. The TypedArray is pooled, so it is
        // recycled as soon as the drawable has been read.
        final int[] attributes = new int[]{android.R.attr.listDivider};
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, attributes);
        divider = typedArray.getDrawable(0);
        typedArray.recycle();

        // Only the two LinearLayoutManager constants are accepted. This lets onDraw treat anything
        // that is not VERTICAL as horizontal.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        // Adapter position 0 is always treated as a header, so the first content row is position
        // 1.
        this.hasHeader = true;

        Resources resources = context.getResources();
        dividerPadding = resources.getDimensionPixelOffset(R.dimen.material_padding);

        // The leading and trailing edge offset is the same size as the divider padding.
        this.edgeOffset = dividerPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        int topOffset = 0;
        int bottomOffset = 0;
        // If the list holds a single content row (header plus one item, item count 2), position 1
        // is both first and last. It gets only the top edge offset, because this is an else-if.
        if (position == (hasHeader ? 1 : 0)) {
            // Add extra top offset for the first view. This assumes that if hasHeader is true, that item 0 is the
            // header view.
            topOffset = edgeOffset;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            // Add extra bottom offset for the last view.
            bottomOffset = edgeOffset;
        }

        // Do not apply a divider to the header view.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            // Example: vertical list, 2px divider, 16px padding, first content row. The top inset
            // is 2 + 16 (edge) + 16 (padding) = 34 and the bottom inset is 0.
            topOffset += dividerPadding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                // Apply a top offset for a vertical draw.
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + topOffset, 0, bottomOffset);
            } else {
                // Apply a left offset for a horizontal draw.
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                // For horizontal lists, the "top" and "bottom" offsets become the left and right
                // insets.
                outRect.set(divider.getIntrinsicWidth() + topOffset, 0, bottomOffset, 0);
            }
        } else {
            // Do not draw a divider, only apply the edge offsets.
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topOffset, 0, bottomOffset);
            } else {
                outRect.set(topOffset, 0, bottomOffset, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Draws a vertical divider for the given {@link RecyclerView}.
     *
     * @param canvas parent is drawn on.
     * @param parent for which a divider is drawn.
     */
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        final int dividerHeight = divider.getIntrinsicHeight();
        // Index 0 is the first attached child, whichever row is scrolled to the start.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // The divider sits in the gap just above the outer edge of the child's top margin
                // and follows the view's translation, rounded to the nearest pixel. Example: top
                // 120, topMargin 8, a 2px divider, translationY 3.6 gives 120 - 8 - 2 + 4 = 114.
                final int top
                        = child.getTop() - params.topMargin - dividerHeight + (int) (child.getTranslationY() + 0.5f);
                final int bottom = top + dividerHeight;

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }

    /**
     * Draws a horizontal divider for the given {@link RecyclerView}.
     *
     * @param canvas parent is drawn on.
     * @param parent for which a divider is drawn.
     */
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        final int dividerWidth = divider.getIntrinsicWidth();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (shouldDrawDivider(child, parent)) {
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Same placement as the vertical case, just left of the left margin edge and
                // following translationX.
                final int left
                        = child.getLeft() - params.leftMargin - dividerWidth + (int) (child.getTranslationX() + 0.5f);
                final int right = left + dividerWidth;

                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }

    /**
     * Indicates if the given {@code view} should draw a divider to the {@code parent}.
     *
     * @param view   for which to check if a divider should be drawn.
     * @param parent containing the given {@code view}.
     * @return {@code true} if a divider should be drawn, {@code false} otherwise.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        // The decision comes from the holder's type, so recycled views re-evaluate it on every
        // pass.
        final RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof Selectable) {
            return ((Selectable) viewHolder).isSelectable();
        }

        return defaultSelected;
    }

}
