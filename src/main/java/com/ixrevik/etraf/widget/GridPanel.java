/*
 * Grid of clickable icon-and-label cells built from a list of GridItem values. setItems sets the
 * column count, appends one cell per item, then pads the last row with empty placeholder cells so
 * it is full. Each cell gets an equal-weight column spec and a fixed height from resources, so
 * columns share the width evenly. Clicking a cell runs its item's action, if there is one.
 */
package com.ixrevik.etraf.widget;

import android.content.Context;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrevik.etraf.R;

import java.util.List;

public class GridPanel extends GridLayout {
    public GridPanel(Context context) {
        super(context);
    }

    public GridPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Each cell is a vertical LinearLayout with 10 dp padding; its icon and label each take half
     * the height through zero height and weight 1.
     */
    private void addItemView(final GridItem item) {
        LinearLayout layout = new LinearLayout(getContext());
        int padding = dpToPx(10);
        layout.setPadding(padding, padding, padding, padding);
        layout.setOrientation(LinearLayout.VERTICAL);
        addIconView(item, layout);
        addTextView(item, layout);
        layout.setOnClickListener(v -> onItemClick(item, v));
        addCell(layout);
    }

    private static void onItemClick(GridItem item, View v) {
        item.onClick();
    }

    private void addIconView(GridItem item, LinearLayout layout) {
        ImageView iconView = new ImageView(getContext());
        iconView.setImageResource(item.iconRes);
        layout.addView(iconView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private void addPlaceholder() {
        addCell(new View(getContext()));
    }

    /**
     * Zero width with column weight 1 lets GridLayout stretch the cells equally, so in three
     * columns each cell gets roughly a third of the grid's width.
     */
    private void addCell(View view) {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.grid_panel_height);
        params.width = 0;
        // GridLayout.UNDEFINED puts each cell in the next free column.
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1.0F);
        addView(view, params);
    }

    private void addTextView(GridItem item, LinearLayout layout) {
        TextView titleView = new TextView(getContext());
        titleView.setText(item.label);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Uses the current display density; for example, 10 dp at a density of 2.0 gives 20 px, and
     * the int cast truncates any fraction.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Adds to the existing children rather than replacing them, so a second call leaves both sets
     * in the grid. columns must be non-zero because it is used as a divisor.
     */
    public void setItems(List<GridItem> items, int columns) {
        setColumnCount(columns);
        for (GridItem item : items) {
            addItemView(item);
        }
        int remainder = items.size() % columns;
        // Counts the empty cells needed to finish the last row, where the outer modulo turns a
        // full row into 0. For example, 7 items in 3 columns give remainder 1 and (3 - 1) % 3 = 2
        // placeholders, while 6 items give (3 - 0) % 3 = 0.
        int placeholderCount = (columns - remainder) % columns;
        for (int i = 0; i < placeholderCount; i++) {
            addPlaceholder();
        }
    }

    /**
     * Plain holder with public fields; action may be null, and then a click on the cell does
     * nothing.
     */
    public static class GridItem {
        public int iconRes;
        public String label;
        public Runnable action;

        public GridItem(int iconRes, String label, Runnable action) {
            this.iconRes = iconRes;
            this.label = label;
            this.action = action;
        }

        public void onClick() {
            if (action != null) {
                action.run();
            }
        }
    }
}
