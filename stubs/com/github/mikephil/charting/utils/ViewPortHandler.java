// Stand-in for the chart library (MPAndroidChart, com.github.mikephil.charting, 3.0-era API): only the
// members this app calls, written from their use here.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Holds the chart's size, the area the data is drawn in and the minimum zoom set on the chart.
 */
public class ViewPortHandler {

    protected final RectF mContentRect = new RectF();
    protected float mChartWidth = 0f;
    protected float mChartHeight = 0f;
    private float mMinScaleX = 1f;
    private float mMinScaleY = 1f;

    public void setChartDimens(float width, float height) {
        mChartWidth = width;
        mChartHeight = height;
    }

    /** Content area = chart bounds less the given offsets (pixels). */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mContentRect.set(offsetLeft, offsetTop, mChartWidth - offsetRight, mChartHeight - offsetBottom);
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public void setMinimumScaleX(float xScale) {
        mMinScaleX = xScale < 1f ? 1f : xScale;
    }

    public void setMinimumScaleY(float yScale) {
        mMinScaleY = yScale < 1f ? 1f : yScale;
    }

    public float getMinScaleX() {
        return mMinScaleX;
    }

    public float getMinScaleY() {
        return mMinScaleY;
    }
}
