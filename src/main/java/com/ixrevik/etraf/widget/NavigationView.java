/*
 * Navigation bar with three fixed entries inflated from a layout, each an icon and title inside a
 * clickable container. Each entry is wrapped in a NavigationItem that tints its icon and text with
 * a checked or a normal color resource. A click reports the container's view id to the listener,
 * if one is set, then makes that entry the only checked one. The first entry is checked during
 * construction, before any listener can be registered, so no callback fires for it.
 */
package com.ixrevik.etraf.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrevik.etraf.R;

import java.util.ArrayList;

public class NavigationView extends LinearLayout {
    private OnNavigationItemSelectedListener listener;

    /**
     * Keeps the icon's original drawable so every recolor wraps and tints that same source.
     * addItem calls setColors right after construction, so applyColors never runs with unset
     * colors.
     */
    private class NavigationItem {
        private Drawable iconDrawable;
        ImageView icon;
        TextView title;
        private boolean checked=false;
        private int selectedColor;
        private int normalColor;

        NavigationItem(ImageView icon, TextView title){
            this.icon=icon;
            this.title=title;
            iconDrawable=icon.getDrawable();
        }

        private void applyColors(){
            int color= checked?selectedColor:normalColor;
            Drawable tinted = DrawableCompat.wrap(iconDrawable);
            DrawableCompat.setTint(tinted, color);
            icon.setImageDrawable(tinted);
            title.setTextColor(color);
        }

        void setColors(int checkedColor, int normalColor){
            this.selectedColor = checkedColor;
            this.normalColor = normalColor;
            applyColors();
        }

        void setChecked(boolean val){
            // Skips the repaint when the value does not change, so checking across the list
            // recolors only entries that flip.
            if(val!=checked){
                checked=val;
                applyColors();
            }
        }
    }

    ArrayList<NavigationItem> items=new ArrayList<>();

    public NavigationView(Context context) {
        super(context);
        initView(context);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void addItem(int icon, int title, int container){
        ImageView iconView = findViewById(icon);
        TextView titleView = findViewById(title);
        NavigationItem item=new NavigationItem(iconView, titleView);
        // Passes the captured container id to the listener, so callers identify the entry by its
        // container's view id.
        findViewById(container).setOnClickListener(v -> onItemClick(container, item, v));
        item.setColors(getResources().getColor(R.color.check_color), getResources().getColor(R.color.text_title));
        items.add(item);
    }

    /**
     * The listener's boolean result is ignored; the clicked entry is checked whatever it returns.
     */
    private void onItemClick(int container, NavigationItem item, View v){
        if (listener != null) {
            listener.onNavigationItemSelected(container);
        }
        setChecked(item);
    }

    private void initView(Context context){
        LayoutInflater.from(context).inflate(R.layout.navigation_view, this, true);
        addItem(R.id.img_home, R.id.title_home, R.id.navigation_home);
        addItem(R.id.img_location, R.id.title_location, R.id.navigation_location);
        addItem(R.id.img_mine, R.id.title_mine, R.id.navigation_mine);
        // Index 0 is the home entry because items are added in the order above.
        setChecked(items.get(0));
    }

    /**
     * Checks the given entry and unchecks every other, comparing by identity.
     */
    private void setChecked(NavigationItem selectedItem){
        for (NavigationItem item:items) {
            item.setChecked(selectedItem==item);
        }
    }

    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(int id);
    }
}
