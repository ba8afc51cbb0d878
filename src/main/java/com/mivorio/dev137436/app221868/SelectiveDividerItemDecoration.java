/*
 * Adds spacing and a divider drawable between the items of a vertical or horizontal RecyclerView
 * list, with each item choosing through DividerFilter whether a divider goes before it.
 * getItemOffsets reserves room: edge padding before position 1, the first item after the assumed
 * header, and after the last item, plus padding and the divider's size before each item that shows
 * a divider. onDraw then paints the divider at the leading edge of each such child on screen
 * except the first. Both methods rely on shouldDrawDivider, which falls back to showByDefault when
 * the view holder does not implement the filter.
 */
package com.mivorio.dev137436.app221868;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Support padding before and around the dividers as well
 * as at the beginning and end of the the list to allow 
 * headers to work sensibly.<p><p> 
 * Also support optional dividers, e.g. for use with headers.
 * Implement {@code showDivider()} in the ViewHolder to return true or false 
 * and make your ViewHolder {@code implements DividerFilter}.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

  /**
   * The theme's listDivider drawable; its intrinsic size sets how much space is reserved before
   * each divided item.
   */
  private Drawable divider;
  private int orientation;
  /**
   * Used for view holders that do not implement DividerFilter; nothing in this class sets it, so
   * it stays false and those items get no divider.
   */
  private boolean showByDefault;
  /**
   * Set to true in the constructor, so the leading edge padding goes before position 1 rather than
   * position 0.
   */
  private boolean hasHeader;
  /**
   * Padding added before each item that shows a divider; the constructor also uses it as the edge
   * padding.
   */
  private int paddingOffset;
  private int edgeOffset;

  /**
   * Implemented by a view holder to decide, per item, whether a divider is drawn before it.
   */
  public interface DividerFilter {
    boolean showDivider();
  }

    /**
     * Default divider constructor
     *
     * @param context Current context, it will be used to access resources.
     * @param attrs   It will be used to look for a divider attribute in theme.
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads listDivider through the given attrs, rejects any orientation other than
        // LinearLayoutManager.VERTICAL or HORIZONTAL with IllegalArgumentException, and takes both
        // paddings from the material_padding dimension.
        final TypedArray a = context
                .obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // Configure margin
        hasHeader = true;
        paddingOffset = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = paddingOffset;
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view);
        boolean result = showByDefault;
        // A holder that implements DividerFilter always decides for itself, overriding
        // showByDefault.
        if (viewHolder instanceof DividerFilter) {
            result = ((DividerFilter)viewHolder).showDivider();
        }
        return result;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int childPosition = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        //padding around the divider, if present
        int itemOffset = 0;
        int offsetBefore = 0;
        int offsetAfter = 0;
        // Example, vertical list with 10 items, padding 16 and divider height 1: position 1 with a
        // divider gets top 16 + 16 + 1 = 33; position 9 with a divider gets top 17 and bottom 16;
        // position 0 gets nothing. Because of the else-if, a list whose first real item is also
        // its last gets only the leading padding.
        if (childPosition == (hasHeader ? 1 : 0)) {
            offsetBefore = edgeOffset;
        } else if (childPosition == parent.getAdapter().getItemCount() - 1) {
            offsetAfter = edgeOffset;
        }
        // Position 0, the header, never reserves space for a divider.
        if (childPosition > 0) {
            // Dividers
            if (shouldDrawDivider(view, parent)) {
                offsetBefore += itemOffset + paddingOffset;
                if (orientation == LinearLayoutManager.VERTICAL) {
                    outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                    outRect.set(0, offsetBefore + divider.getIntrinsicHeight(), 0, offsetAfter);
                } else {
                    outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                    outRect.set(offsetBefore + divider.getIntrinsicWidth(), 0, offsetAfter, 0);
                }
            } else if (orientation == LinearLayoutManager.VERTICAL) {
                // Items without a divider still keep their edge padding.
                outRect.set(0, itemOffset + offsetBefore, 0, itemOffset + offsetAfter);
            } else {
                outRect.set(itemOffset + offsetBefore, 0, itemOffset + offsetAfter, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, itemOffset + offsetBefore, 0, itemOffset + offsetAfter);
            } else {
                outRect.set(itemOffset + offsetBefore, 0, itemOffset + offsetAfter, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // The loop runs over the children currently attached, so index 0 is whichever child is
        // first on screen, not adapter position 0, and that child never gets a divider drawn.
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Start at 1 (first divider appears below first item)
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Adding 0.5 before the int cast rounds a positive translation to the nearest
                    // pixel (2.6 becomes 3), so the divider follows items during animations.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The divider starts at the child's outer top edge, margin included, and
                    // extends dividerHeight downward.
                    final int top = child.getTop() - params.topMargin + translationY;
                    final int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            // In horizontal lists the vertical strip's width is also the drawable's intrinsic
            // height, read here.
            final int dividerHeight = divider.getIntrinsicHeight();
            // Start at 1 (first divider appears after first item)
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    final int translationX = (int) (child.getTranslationX() + 0.5f);
                    // The strip starts at the child's outer left edge, margin and rounded
                    // translation included, and spans the parent's padded height.
                    final int left = child.getLeft() - params.leftMargin + translationX;
                    final int right = left + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
