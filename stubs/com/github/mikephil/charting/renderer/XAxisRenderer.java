// Stand-in for the chart library's x axis renderer: only gives the area the grid is drawn in.
package com.github.mikephil.charting.renderer;

import android.graphics.RectF;

import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {
    public final ViewPortHandler viewPortHandler;

    public XAxisRenderer(ViewPortHandler viewPortHandler) {
        this.viewPortHandler = viewPortHandler;
    }

    /** The data area; zero wide before the chart is first drawn. */
    public RectF getGridClippingRect() {
        return new RectF(viewPortHandler.contentRect);
    }
}
