package com.teltario.aiextender;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws two series as smoothed lines with a translucent fill down to the bottom edge, scaled
 * between minY and maxY.
 */
public class CustomSpeedLineChart extends View {

    private int lineColor = 0x66ffffff;

    private float[] firstSeries;
    private float[] secondSeries;

    /**
     * Values below minY plot below the bottom edge.
     */
    private float minY = 2.0f;
    private float maxY = 100.0f;
    private float firstMax = 0.0f;
    private float secondMax = 0.0f;
    private boolean hasFixedMaxY = false;
    private float fixedMaxY = 0.0f;

    private final Paint paint;
    private final Path path;
    private final float strokeWidth;
    private final float pointRadius;
    private final float padding = 0.0f;

    public CustomSpeedLineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSpeedLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final float density = context.getResources().getDisplayMetrics().density;

        pointRadius = 6.0f * density;
        strokeWidth = 1.0f * density;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);

        path = new Path();

        // Placeholder series so the view renders before real data arrives.
        setData(new float[]{15.0f, 21.0f, 9.0f, 21.0f, 45.0f, 100.0f, 36.0f, 60.0f},
                new float[]{15.0f, 21.0f, 9.0f, 21.0f, 45.0f, 100.0f, 36.0f, 60.0f});

    }

    public void drawSeries(Canvas canvas, float[] series, int strokeColor, int fillColor) {
        if (series != null) {

            if (series.length == 0) {
                return;
            }
            int valCount = series.length;
            // Both are zero before the first measure.
            float drawHeight = getMeasuredHeight() - (padding * 2);
            float drawWidth = getMeasuredWidth() - (padding * 2);
            // Eight values across 700px give a 100px step. A single value sits at x = padding.
            float xStep = drawWidth / ((series != null && series.length > 1) ? (series.length - 1) : 2f);
            // Falls back to 2 when maxY <= minY so the scale never divides by zero or flips. With
            // minY 2, maxY 100 and 490px, yScale is 5, so 100 maps to y 0 and 2 maps to y 490.
            float span = maxY - minY > 0 ? maxY - minY : 2f;
            float yScale = drawHeight / span;

            path.reset();

            List<PointF> floatList = new ArrayList<PointF>(valCount);
            float y;
            float x;
            for (int i = 0; i < valCount; i++) {
                y = padding + drawHeight - (series[i] - minY) * yScale;
                x = padding + xStep * i;
                floatList.add(new PointF(x, y));
            }
            path.moveTo(floatList.get(0).x, floatList.get(0).y);
            float offsetX = 0.0f;
            float offsetY = 0.0f;
            // Smooth the line with cubic segments whose control points follow the neighbouring points
            for (int j = 1; j < valCount; j++) {
                PointF cpPoint = floatList.get(j);
                PointF lastPoint = floatList.get(j - 1);
                // Mirrors the previous segment's end tangent so joins stay smooth. For j = 1 the
                // offset is zero and the control point is the start point.
                float x2_ctrlPoint = lastPoint.x + offsetX;
                float y2_ctrlPoint = lastPoint.y + offsetY;
                // At the last point the "next" point is itself.
                int nextIndex = ((j + 1) < valCount) ? (j + 1) : j;
                PointF n = floatList.get(nextIndex);
                // 0.35 of half the distance between the previous and next points. Neighbours 200px
                // apart give a 35px offset.
                offsetX = (n.x - lastPoint.x) / 2f;
                offsetY = (n.y - lastPoint.y) / 2f;
                float smoothing = 0.35f;

                offsetX *= smoothing;
                offsetY *= smoothing;

                path.cubicTo(x2_ctrlPoint, y2_ctrlPoint, cpPoint.x - offsetX, cpPoint.y - offsetY, cpPoint.x, cpPoint.y);
            }

            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);

            canvas.drawPath(path, paint);

            if (valCount > 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                // Reuses the stroked path, closing it down to the baseline to form the fill area.
                path.lineTo(floatList.get(valCount - 1).x, padding + drawHeight);
                path.lineTo(floatList.get(0).x, padding + drawHeight);
                path.close();

                canvas.drawPath(path, paint);
            }
        }
    }

    /**
     * A null or empty series leaves its earlier maximum in place, and that maximum still feeds
     * maxY.
     */
    public void setData(float[] firstValues, float[] secondValues) {
        firstSeries = firstValues;
        if (firstSeries != null && firstSeries.length > 0) {
            firstMax = firstSeries[0];
            for (float v : firstSeries) {
                if (v > firstMax) {
                    firstMax = v;
                }
            }
        }
        secondSeries = secondValues;
        if (secondSeries != null && secondSeries.length > 0) {
            secondMax = secondSeries[0];
            for (float value : secondSeries) {
                if (value > secondMax) {
                    secondMax = value;
                }
            }
        }
        maxY = firstMax > secondMax ? firstMax : secondMax;
        maxY = hasFixedMaxY ? fixedMaxY : maxY;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawSeries(canvas, firstSeries, 0x998cc0e6, 0x998cc0e6);
        drawSeries(canvas, secondSeries, 0x99bad5ea, 0x99bad5ea);
    }

    /**
     * Takes effect only at the next setData; it neither updates maxY nor redraws.
     */
    public void setFixedMaxY(float maxValue){
        hasFixedMaxY = true;
        fixedMaxY = maxValue;
    }
}
