/*
 * Draws a line between RecyclerView items, below each item in a vertical list or to the right of
 * each item in a horizontal one. The constructor fixes the orientation and loads the theme's list
 * divider drawable. getItemOffsets reserves dividerHeight pixels after each child, and onDraw
 * paints into that gap for every child currently attached. Both drawing paths size the line from
 * dividerHeight rather than from the drawable, so the line thickness always equals the reserved
 * space.
 */
package com.ixrevik.etraf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * When non-null, a solid rectangle is painted with it over the same bounds, after the
     * drawable.
     */
    private Paint dividerPaint;
    
    /**
     * A one-entry attribute array, so obtainStyledAttributes returns the theme's
     * android:listDivider at index 0.
     */
    private static final int[] DIVIDER_ATTRS = new int[] {
        android.R.attr.listDivider
    };
    
    /**
     * Null when the theme defines no list divider, and the drawing loops then skip it.
     */
    private Drawable divider;
    
    
    private int dividerHeight = 2;//分割线高度，默认为2px
    
    //列表方向：VERTICAL 在每个item下方绘制分割线，HORIZONTAL 在每个item右侧绘制
    private int orientation;
    
    

    public DividerItemDecoration(Context context, int orientation) {
        // Only the list orientations VERTICAL (lines below items) and HORIZONTAL (lines to the
        // right of items) are accepted. Any other value throws.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation;
        // The divider is read from the context's theme. The TypedArray must be recycled once the
        // drawable has been taken from it, which the next two lines do in that order.
        final TypedArray ta = context.obtainStyledAttributes(DIVIDER_ATTRS);
        this.divider = ta.getDrawable(0);
        ta.recycle();
    }

    // 在每个item底部（横向列表为右侧）留出分割线的空间
    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                               final RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Reserves dividerHeight pixels where the line is drawn.
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            // With the default of 2, each item in a vertical list gets a 2px gap below it. A
            // horizontal list gets the same gap on the right.
            outRect.set(0, 0, 0, this.dividerHeight);
        } else {
            outRect.set(0, 0, this.dividerHeight, 0);
        }
    }

    // 绘制分割线
    @Override
    public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        super.onDraw(c, parent, state);
        if (this.orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontalDividers(c, parent);
        } else {
            drawVerticalDividers(c, parent);
        }
    }
    
    
    /**
     * 绘制水平方向的分割线
     */
    private void drawHorizontalDividers(Canvas c, RecyclerView parent) {
        // The line spans the list's padded content width, not the child's own width.
        int left = parent.getPaddingLeft();//top分割线左边相对RecyclerView左边的距离（偏移距离）
        int right = parent.getMeasuredWidth() - parent.getPaddingRight();//top分割线右边相对RecyclerView左边的距离（偏移距离）
        
        final int childSize = parent.getChildCount();//RecyclerView item的个数
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);//获取item
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // RecyclerView places item offsets outside the margins, so this is where the reserved
            // gap begins. For example, a child bottom of 100 with a margin of 8 gives a line
            // covering y 108 to 110.
            final int top = child.getBottom() + layoutParams.bottomMargin;//分割线顶部位置
            final int bottom = top + dividerHeight;//分割线底部位置
            
            if (divider != null) {
                // The drawable is stretched to these bounds, so its intrinsic height is ignored.
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
            if (dividerPaint != null) {
                c.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }
    
    /**
     * 绘制垂直方向的分割线
     */
    private void drawVerticalDividers(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();//left分割线顶部相对RecyclerView顶部的距离（偏移距离）
        int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();//left分割线底部相对RecyclerView顶部的距离（偏移距离）

        final int childSize = parent.getChildCount();//RecyclerView item的个数
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);//获取item
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // This mirrors the vertical case. A child right of 300 with no margin gives a line
            // covering x 300 to 302 over the padded height.
            final int left = child.getRight() + layoutParams.rightMargin;//分割线左边位置
            final int right = left + dividerHeight;//分割线右边位置

            if (divider != null) {
              divider.setBounds(left, top, right, bottom);
              divider.draw(c);
            }
            if (dividerPaint != null) {
                c.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
    }
}
