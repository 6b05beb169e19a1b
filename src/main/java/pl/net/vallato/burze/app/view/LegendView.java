/*
 * Draws a colour legend on a translucent box: one square swatch per colour of the stroke
 * accumulator's colour scale, each followed by a time label in minutes. The accumulator is handed
 * in through setStrokesComponent and must be set before the view is measured, because onMeasure
 * reads it without a check; onDraw draws nothing while it is null. onMeasure sizes the box from
 * the padding, the swatch size, the number of colours and a sample label width, and stores the
 * size in legendWidth and legendHeight for onDraw to paint. All sizes come from sp units, so they
 * follow the user's font scale.
 */
package pl.net.vallato.burze.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import pl.net.vallato.burze.R;
import pl.net.vallato.burze.app.util.DimensionUtils;
import pl.net.vallato.burze.color.ColorScale;
import pl.net.vallato.burze.holders.StrokeAccumulator;

public class LegendView extends View {

    private final String unit  = "min";
    /**
     * Gap around and between swatches, 5 sp in pixels; swatchSize is 12 sp and is also the label
     * text size.
     */
    private final float  padding;
    private final float  swatchSize;

    private final Paint backgroundPaint;

    private final Paint textPaint;
    private final Paint swatchPaint;

    private final RectF legendRect;
    private final RectF swatchRect;

    /**
     * Box size worked out in onMeasure and reused by onDraw for the background rectangle.
     */
    private float legendWidth;
    private float legendHeight;
    /**
     * Pixel width of a sample label, rounded up; it sets the width of the label column.
     */
    private float maxLabelWidth;

    private StrokeAccumulator strokesComponent;

    public LegendView(Context context) {
        this(context, null);
    }

    public LegendView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LegendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        padding = DimensionUtils.spToPx(this, 5);
        swatchSize = DimensionUtils.spToPx(this, 12);

        swatchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.translucent_background));

        legendRect = new RectF();
        swatchRect = new RectF();

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(swatchSize);

        final Paint textPaintLite = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaintLite.setColor(Color.WHITE);
        textPaintLite.setTextSize(swatchSize * .8f);
        textPaintLite.setTextAlign(Align.CENTER);

        final Paint textPaintSign = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaintSign.setColor(Color.WHITE);
        textPaintSign.setTextSize(swatchSize * 1.1f);
        textPaintSign.setTextAlign(Align.CENTER);

        // Gives maxLabelWidth a value from the short "< 10 min" sample before any measure pass
        // runs.
        measureLabelWidth(0); // just so that maxLabelWidth is defined
        setBackgroundColor(Color.TRANSPARENT);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onDraw(Canvas canvas) {
        if (strokesComponent == null) {
            return;
        }

        ColorScale cs = strokesComponent.getColorScale();
        // Integer division drops any remainder: a count of 60 over six colours gives 10, and 65
        // over six also gives 10.
        int minutePerStep = strokesComponent.getCount() / cs.getColorCount();

        legendRect.set(0, 0, legendWidth, legendHeight);
        canvas.drawRect(legendRect, backgroundPaint);

        int count = cs.getColorCount();
        float top = padding;
        for (int i = 0; i < count; i++) {
            swatchPaint.setColor(cs.colorAt(i));
            swatchRect.set(padding, top, padding + swatchSize, top + swatchSize);
            canvas.drawRect(swatchRect, swatchPaint);
            // Every row but the last reads "< (i+1) times step" and the last reads "> i times
            // step", so with step 10 and six colours the rows run from < 10 min to < 50 min, then
            // > 50 min.
            final boolean last = (i == count - 1);
            // Text starts one padding right of the swatch; a baseline at swatchSize / 1.1 below
            // the row top sits just above the swatch's bottom edge.
            canvas.drawText(String.format("%c %d %s",
                    last ? '>' : '<',
                    ((last ? 0 : 1) + i) * minutePerStep,
                    unit),
                    2 * padding + swatchSize, top + swatchSize / 1.1f, textPaint);

            // Each row advances by one swatch plus one padding, matching the height formula in
            // onMeasure.
            top += padding + swatchSize;
        }

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int maxAvailableWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int maxAvailableHeight = MeasureSpec.getSize(heightMeasureSpec);

        measureLabelWidth(strokesComponent.getCount());
        // Width is padding, swatch, padding, label and padding, capped at the size the parent
        // offers; padding 10, swatch 24 and label 80 give 134 px.
        legendWidth = Math.min(3 * padding + swatchSize + maxLabelWidth, maxAvailableWidth);
        ColorScale cs = strokesComponent.getColorScale();
        // Height is one swatch plus one padding per colour plus a final padding, so six colours at
        // 10 and 24 give 214 px before capping.
        legendHeight = Math.min(
                cs.getColors().length * (padding + swatchSize) + padding, maxAvailableHeight);
        // The computed size is reported as exact, so the view takes exactly that box.
        super.onMeasure(MeasureSpec.makeMeasureSpec((int) legendWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) legendHeight, MeasureSpec.EXACTLY));
    }

    public void dimSwatches() {
        swatchPaint.setAlpha(150);
    }

    public void setStrokesComponent(StrokeAccumulator strokesComponent) {
        this.strokesComponent = strokesComponent;
    }

    private void measureLabelWidth(int totalStrokes) {
        // Picks a three-digit sample when there are more than 100 strokes and a two-digit one
        // otherwise, measured with the same paint used for drawing.
        String labelSample = totalStrokes > 100 ? "< 100 " + unit : "< 10 " + unit;
        maxLabelWidth = (float) Math.ceil(textPaint.measureText(labelSample));
    }

}
