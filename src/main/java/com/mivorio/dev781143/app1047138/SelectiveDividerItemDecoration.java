/*
 * Item decoration for a linear RecyclerView that reserves space around items and paints the
 * theme's list divider before selected items. getItemOffsets widens an item's leading edge by the
 * divider thickness plus padding when shouldDrawDivider agrees, and adds spacing at the start and
 * end of the list. onDraw uses the same test to paint the divider into the band that offset leaves
 * just before the item. ViewHolders opt in or out by implementing DividerProvider.
 */
package com.mivorio.dev781143.app1047138;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation;
    /**
     * Fallback for ViewHolders that don't implement DividerProvider; it is never assigned in this
     * class, so it keeps Java's default of false.
     */
    private boolean showDividerDefault;
    /**
     * When true, the start spacing goes to position 1 instead of position 0; the constructor
     * always sets it to true.
     */
    private boolean skipFirst;
    private int spacing;
    private int defaultPadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The theme's listDivider drawable; its intrinsic height (vertical) or width (horizontal)
        // is the divider thickness used both for offsets and for drawing.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;

        skipFirst = true;

        defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = defaultPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int pos = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();

        int startSpacing = 0;
        int endSpacing = 0;

        // Start spacing lands on one item only: with skipFirst true, position 1 gets it and
        // position 0 gets none.
        if (pos == (skipFirst ? 1 : 0)) {
            startSpacing = spacing;
        }
        if (pos == parent.getAdapter().getItemCount() - 1) {
            endSpacing = spacing;
        }

        // The leading edge reserves divider thickness, start spacing and defaultPadding. Example:
        // divider 2 px, spacing and defaultPadding 16 px, vertical list, position 1 with a divider
        // gives top = 2 + 16 + 16 = 34; if it is also the last item, bottom = 16.
        if (pos > 0 && shouldDrawDivider(view, parent)) {
            startSpacing += defaultPadding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + startSpacing, 0, endSpacing);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + startSpacing, 0, endSpacing, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, startSpacing, 0, endSpacing);
            } else {
                outRect.set(startSpacing, 0, endSpacing, 0);
            }
        }
    }

    /**
     * The ViewHolder's own answer wins; other holders fall back to showDividerDefault.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);

        if (holder instanceof DividerProvider) {
            return ((DividerProvider) holder).hasDivider();
        }

        return showDividerDefault;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int h = divider.getIntrinsicHeight();
            // As in getItemOffsets, position 0 is never given a divider.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding the child's translation keeps the divider attached to it while it
                    // animates; adding 0.5 before truncating rounds non-negative values to the
                    // nearest pixel.
                    final int offset = (int) (child.getTranslationY() + 0.5f);
                    // The band ends at the child's outer edge (top minus margin), so it fills the
                    // last h pixels of the offset reserved in getItemOffsets and the spacing lies
                    // above it.
                    final int bottom = child.getTop() - params.topMargin + offset;
                    final int top = bottom - h;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal lists mirror the vertical case: the divider spans the padded height and
            // sits just left of each child's left margin.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int w = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                if (parent.getChildLayoutPosition(child) > 0 && shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int offset = (int) (child.getTranslationX() + 0.5f);
                    final int right = child.getLeft() - params.leftMargin + offset;
                    final int left = right - w;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implemented by a ViewHolder to choose, per item, whether a divider and its extra padding
     * appear before it.
     */
    public interface DividerProvider {
        boolean hasDivider();
    }
}
