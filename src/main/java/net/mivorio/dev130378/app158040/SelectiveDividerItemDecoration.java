/*
 * RecyclerView decoration for linear layouts that draws the theme's list divider only before items
 * that ask for it. An item's view holder can implement DividableItem to decide; other holders fall
 * back to defaultVisible, which starts false. getItemOffsets reserves room for the divider plus
 * padding, and adds an edge offset before the first item after the header and after the last item.
 * onDraw paints the divider into the gap just above, or left of, each qualifying child.
 */
package net.mivorio.dev130378.app158040;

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

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    public static interface DividableItem {
        public boolean shouldDivide();
    }

    private Drawable divider;
    private int orientation;
    private boolean defaultVisible;
    private boolean hasHeader;
    private int edgeOffset;
    private int padding;

    /**
     * Takes the divider from the theme's listDivider attribute and both padding and edge offset
     * from R.dimen.material_padding. Any orientation other than HORIZONTAL or VERTICAL throws
     * IllegalArgumentException.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        Resources resources = context.getResources();
   		padding = resources.getDimensionPixelOffset(R.dimen.material_padding);
   		edgeOffset = padding;
    }

    /**
     * Asks the holder when it implements DividableItem, otherwise uses defaultVisible.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        if (viewHolder instanceof DividableItem) {
            DividableItem item = (DividableItem) viewHolder;
            return item.shouldDivide();
        }
        return defaultVisible;
    }

    /**
     * Example with hasHeader true, 5 items, padding 16 and a divider 1 px high, vertical: item 0
     * is the header and gets no divider and no offset. Item 1 gets before = 16, so a dividing item
     * 1 gets a top of 16 + 16 + 1 = 33. Item 4 gets after = 16 at the bottom. With only two items,
     * item 1 is both first and last but the else-if gives it just the before offset.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int itemPosition = parent.getChildLayoutPosition(view);
        final int minItem = 0;
        final int firstAfterHeader = minItem + (hasHeader ? 1 : 0);
        final int maxItem = parent.getAdapter().getItemCount()-1;
        int before = 0, after = 0;
        if (itemPosition == firstAfterHeader) {
            before = edgeOffset;
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            after = edgeOffset;
        }
        // Position 0 never gets divider space, whatever its holder says.
        if (itemPosition > minItem && shouldDrawDivider(view, parent)) {
            if (orientation==LinearLayoutManager.VERTICAL)outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
            else outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
            if (orientation==LinearLayoutManager.VERTICAL)outRect.set(0, before+padding+divider.getIntrinsicHeight(), 0, after);
            else outRect.set(before+padding+divider.getIntrinsicWidth(), 0, after, 0);
        } else {
            if (orientation==LinearLayoutManager.VERTICAL)outRect.set(0, before, 0, after);
            else outRect.set(before, 0, after, 0);
        }
    }

    /**
     * Loops from child index 1, which is the on-screen child order and not the adapter position,
     * so the first visible child never gets a divider drawn.
     */
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            for (int childIndex = 1; childIndex < childCount; childIndex++) {
                final View child = parent.getChildAt(childIndex);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Places the divider right against the child's top edge, outside its margin.
                    // Translation is rounded so animated items carry their divider. Example: top
                    // 200, margin 0, translation 0 and divider height 1 give bounds 199–200.
                    final int top = (int) (0.5f + child.getTranslationY()) + child.getTop() - params.topMargin - dividerHeight;
                    divider.setBounds(left, top, right, top + dividerHeight);
                    divider.draw(canvas);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicHeight();
            for (int childIndex = 1; childIndex < childCount; childIndex++) {
                final View child = parent.getChildAt(childIndex);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Mirrors the vertical case: the divider ends at the child's left edge minus
                    // its left margin, with translation rounded.
                    final int left = (int) (0.5f + child.getTranslationX()) + child.getLeft() - params.leftMargin - dividerWidth;
                    divider.setBounds(left, top, left + dividerWidth, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }
}
