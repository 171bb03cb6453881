/*
 * Draws a stock's closing prices as a red line over blue volume bars. setData replaces both arrays
 * and asks for a redraw, and onDraw scales both to the view's current size on every pass.
 */
package com.lorrilix.yourstock.combinechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * A line of closing prices over the upper two thirds, volume bars along the bottom third.
 */
public class CombinedChartView extends View {

    /**
     * Both arrays are empty until setData runs, so onDraw draws nothing. volumes must be at least
     * as long as closes, because onDraw indexes it with every close position.
     */
    double[] closes = new double[0];
    long[] volumes = new long[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CombinedChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setData(List<Double> closeList, List<Long> volumeList) {
        closes = closeList.stream().mapToDouble(Double::doubleValue).toArray();
        volumes = volumeList.stream().mapToLong(Long::longValue).toArray();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = closes.length;
        if (n == 0)
            return;
        // Each day gets an equal-width slot, and the line joins slot centres; for example, 20 days
        // on a 400 px view give 20 px slots.
        float step = getWidth() / (float) n;
        float height = getHeight();
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        // Starting at 1 keeps the bar-height division defined when every volume is zero.
        long maxVolume = 1;
        for (int i = 0; i < n; i++) {
            min = Math.min(min, closes[i]);
            max = Math.max(max, closes[i]);
            maxVolume = Math.max(maxVolume, volumes[i]);
        }
        // A flat series would make the range zero; using 1 instead puts every point on the top
        // edge.
        double range = (max > min) ? max - min : 1;

        paint.setColor(0xFF90CAF9);
        for (int i = 0; i < n; i++)
            canvas.drawRect(i * step + 1, height - height / 3 * volumes[i] / maxVolume, (i + 1) * step - 1, height, paint);

        paint.setColor(0xFFD32F2F);
        paint.setStrokeWidth(4);
        for (int i = 1; i < n; i++)
            canvas.drawLine((i - 0.5f) * step, priceY(closes[i - 1], max, range, height),
                    (i + 0.5f) * step, priceY(closes[i], max, range, height), paint);
    }

    /**
     * Maps the highest close to y 0 and the lowest to two thirds of the height; for example, max
     * 10, close 9, range 2 and height 300 give y 100.
     */
    private static float priceY(double close, double max, double range, float height) {
        return (float) ((max - close) / range * height * 2 / 3);
    }
}
