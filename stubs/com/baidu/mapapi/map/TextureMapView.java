// Stand-in for the Baidu map SDK's texture-backed map view: the same plain view as MapView.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;

public class TextureMapView extends MapView {
    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The stand-in has no custom map styles to turn on or off.
     */
    public static void setMapCustomEnable(boolean enable) {
    }
}
