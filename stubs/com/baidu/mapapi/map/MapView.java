// Stand-in for the Baidu map SDK's map view: a plain view holding one BaiduMap; a tap reports the
// point under it to the map's click listener. It draws only a background.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xE6, 0xDF));
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * The stand-in has no zoom controls.
     */
    public void showZoomControls(boolean show) {
    }

    /**
     * The stand-in renders nothing, so there is nothing to resume or pause.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.destroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a lifted finger counts, and only as a tap; drags and pinches move nothing here,
        // unlike the SDK's map view, which pans and zooms with them.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
            map.onTap(event.getX(), event.getY());
        }
        return true;
    }
}
