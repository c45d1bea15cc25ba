/*
 * Draws a stereo level meter as a custom view in one of three modes: a row of lit segments per
 * channel, a single lit segment per channel, or two needle-style analog meters. Callers push
 * levels through setLevels, which schedules a redraw, and toggleMode cycles the modes and requests
 * a new layout. onMeasure and onDraw both branch on currentMode, so the measured size always
 * matches what gets drawn. In analog mode each draw moves the needles toward the stored levels and
 * schedules another draw, so frames keep coming while that mode is shown.
 */
package s.snv.fmclassics;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class VuMeterView extends View {

    /**
     * Segment count per channel; it sets the bar width in onMeasure, the loop in
     * drawHorizontalBar, and the highest index (9) that drawScale can place a label under.
     */
    private final int numLeds = 10;
    /**
     * Last levels passed to setLevels, unclamped; bars use them directly, while analog meters only
     * use them through the smoothed needle positions below.
     */
    private float leftLevel = 0.0f;
    private float rightLevel = 0.0f;

    // --- NEEDLE STATE ---
    // Visual state of the needles (smoothed) 0.0 to 1.0
    private float leftNeedlePos = 0.0f;
    private float rightNeedlePos = 0.0f;

    private Paint greenPaint, redPaint, offPaint, textPaint, scalePaint;

    /**
     * Pixel sizes worked out once in init; segment width and height are given in millimetres, so
     * segments keep the same physical size on any screen density.
     */
    private float ledWidthPx, ledHeightPx, ledSpacingXPx, barSpacingYPx, labelWidthPx, scaleHeightPx;

    public enum Mode { BAR, DOT, ANALOG }
    private Mode currentMode = Mode.BAR;

    public Mode getCurrentMode() { return currentMode; }

    /**
     * Both constructors run init, so paints and sizes exist before the first measure or draw.
     */
    public VuMeterView(Context context) { super(context); init(); }
    public VuMeterView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

    private void init() {
        // Makes the view accept clicks.
        setClickable(true);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ledWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 3.2f, dm);
        ledHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1.65f, dm);
        ledSpacingXPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, dm);
        barSpacingYPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, dm);
        labelWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, dm);
        scaleHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, dm);

        greenPaint = new Paint(Paint.ANTI_ALIAS_FLAG); greenPaint.setColor(Color.GREEN); greenPaint.setStyle(Paint.Style.FILL);
        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG); redPaint.setColor(Color.RED); redPaint.setStyle(Paint.Style.FILL);
        offPaint = new Paint(Paint.ANTI_ALIAS_FLAG); offPaint.setColor(0xFF333333); offPaint.setStyle(Paint.Style.FILL);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); textPaint.setColor(Color.WHITE); textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, dm)); textPaint.setTextAlign(Paint.Align.CENTER);
        scalePaint = new Paint(Paint.ANTI_ALIAS_FLAG); scalePaint.setColor(0xFFCCCCCC); scalePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8f, dm)); scalePaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Values are stored as given and invalidate() only schedules onDraw; for example 0.45 later
     * lights (int) 4.5 = 4 segments in bar mode.
     */
    public void setLevels(float left, float right) {
        this.leftLevel = left;
        this.rightLevel = right;
        invalidate();
    }

    /**
     * Cycle is BAR to DOT, then DOT to ANALOG in landscape or back to BAR in portrait, then ANALOG
     * to BAR; orientation is read only here, so rotating the device does not by itself leave
     * ANALOG.
     */
    public void toggleMode() {
        int orientation = getResources().getConfiguration().orientation;
        if (currentMode == Mode.BAR) {
            currentMode = Mode.DOT;
        } else if (currentMode == Mode.DOT) {
            // If landscape, go to ANALOG. If portrait, go back to BAR.
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) currentMode = Mode.ANALOG;
            else currentMode = Mode.BAR;
        } else { // Analog
            currentMode = Mode.BAR;
        }
        // Needed because onMeasure returns a different size for ANALOG than for the bar modes.
        requestLayout(); // Trigger resize
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (currentMode == Mode.ANALOG) {
            // Fixed 250x70 dp size for the analog meters
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // The size is fixed and the measure specs from the parent are not consulted.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, dm);
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, dm);
            setMeasuredDimension(width, height);
        } else {
            // Label column, plus ten segments each followed by a gap, plus one extra gap; the
            // height adds 10 px to cover the 5 px top offset and the 5 px gap before the scale row
            // in onDraw.
            int width = (int) (labelWidthPx + (ledWidthPx + ledSpacingXPx) * numLeds + ledSpacingXPx);
            int height = (int) (ledHeightPx * 2 + barSpacingYPx + scaleHeightPx + 10);
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (currentMode == Mode.ANALOG) {
            drawAnalogMeters(canvas);
            return;
        }

        float currentY = 5f;
        // Left alignment puts the channel letters at x = 0 inside the label column; their baseline
        // sits at the bottom edge of each segment row.
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("L", 0, currentY + ledHeightPx, textPaint);
        drawHorizontalBar(canvas, labelWidthPx, currentY, leftLevel);
        currentY += ledHeightPx + barSpacingYPx;
        canvas.drawText("R", 0, currentY + ledHeightPx, textPaint);
        drawHorizontalBar(canvas, labelWidthPx, currentY, rightLevel);
        currentY += ledHeightPx + 5f;
        drawScale(canvas, labelWidthPx, currentY);
    }

    private void drawAnalogMeters(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Each meter takes w / 2.2, leaving a gap between them; for w = 660 each meter is 300
        // wide, the left one at x = 5 and the right one at 660 - 300 - 5 = 355.
        float meterW = w / 2.2f;
        // Meters start at y = 10, so subtracting 20 leaves a 10 px margin below as well.
        float meterH = h - 20;

        // --- NEEDLE PHYSICS ---
        // Ballistics: exponential smoothing toward the current level
        float speed = 0.15f;
        // Each frame moves the needle 15% of the remaining distance; rising from 0 toward 1 gives
        // 0.15, 0.2775, and after 14 frames about 0.897, so the speed depends on frame rate rather
        // than elapsed time.
        leftNeedlePos = (leftNeedlePos * (1.0f - speed)) + (leftLevel * speed);
        rightNeedlePos = (rightNeedlePos * (1.0f - speed)) + (rightLevel * speed);

        drawSingleAnalogMeter(canvas, 5, 10, meterW, meterH, "L", leftNeedlePos);
        drawSingleAnalogMeter(canvas, w - meterW - 5, 10, meterW, meterH, "R", rightNeedlePos);

        // Scheduling another draw from inside onDraw keeps frames coming even when the levels do
        // not change, which is what lets the smoothing above reach its target.
        invalidate(); // Keep animating
    }

    /**
     * Draws one meter inside the box (x, y, w, h); level is the fraction of the sweep, 0 at the
     * left end and 1 at the right end.
     */
    private void drawSingleAnalogMeter(Canvas canvas, float x, float y, float w, float h, String label, float level) {

        // --- CASING ---
        Paint pFrame = new Paint(Paint.ANTI_ALIAS_FLAG);
        pFrame.setColor(0xFF111111); // Dark Grey / Black
        RectF rectFrame = new RectF(x, y, x+w, y+h);
        canvas.drawRect(rectFrame, pFrame);

        // --- FACE ---
        Paint pFace = new Paint(Paint.ANTI_ALIAS_FLAG);
        pFace.setColor(0xFFFFF8E1); // Cream
        RectF rectFace = new RectF(x+3, y+3, x+w-3, y+h-3);
        canvas.drawRect(rectFace, pFace);

        // Pivot Center - Located lower to allow arc to rise
        float cx = rectFace.centerX();
        // The pivot is 1.5h below the top of the box and the dB radius is 1.25h, so the top of the
        // arc sits 0.25h below the box top.
        float cyBase = y + h + (h * 0.5f); // Pivot significantly below bottom
        float radiusDB = h * 1.25f;
        float radiusPct = h * 1.10f;

        RectF rectDB = new RectF(cx - radiusDB, cyBase - radiusDB, cx + radiusDB, cyBase + radiusDB);
        RectF rectPct = new RectF(cx - radiusPct, cyBase - radiusPct, cx + radiusPct, cyBase + radiusPct);

        // Scale Geometry: 0dB is at 85% of the sweep
        float startAngle = 235f;
        float sweep = 70f;
        float zeroPoint = 0.85f;

        // --- SCALES ---
        Paint pArc = new Paint(Paint.ANTI_ALIAS_FLAG);
        pArc.setStyle(Paint.Style.STROKE);
        pArc.setStrokeWidth(2f);
        pArc.setColor(Color.BLACK);

        // Draw Base Arcs
        canvas.drawArc(rectDB, startAngle, sweep, false, pArc);
        pArc.setStrokeWidth(1.2f);
        canvas.drawArc(rectPct, startAngle, sweep, false, pArc);

        // Red Zone
        pArc.setColor(Color.RED);
        pArc.setStrokeWidth(3f);
        // The red zone runs from 235 + 70 * 0.85 = 294.5 degrees for 10.5 degrees, to the end of
        // the sweep.
        float pRed = (startAngle + (sweep * zeroPoint));
        float sweepRed = sweep * (1.0f - zeroPoint);
        canvas.drawArc(rectDB, pRed, sweepRed, false, pArc);

        // scalePaint is shared with drawScale; this method changes its colour, size and alignment,
        // which is why drawScale sets them again on every call.
        scalePaint.setColor(Color.BLACK);
        scalePaint.setTextAlign(Paint.Align.CENTER);

        // VU Marks: -20, -7, -3, -1, 0, +4
        String[] vuLbls = {"-20", "-7", "-3", "-1", "0", "+4"};

        // Mapping: what percentage of 'sweep' each mark represents
        float[] vuPoints = {
                0.0f,           // -20dB
                0.45f,          // -7dB approx
                0.65f,          // -3dB approx
                0.77f,          // -1dB approx
                zeroPoint,      // 0dB (85%)
                1.0f            // +4dB (Full sweep)
        };

        // Each tick crosses the dB arc from 3 px inside to 3 px outside, and its label sits 12 px
        // outside; only the 0 and +4 marks reach zeroPoint and turn red.
        for (int i = 0; i < vuLbls.length; i++) {
            float angle = startAngle + (sweep * vuPoints[i]);
            float r1 = radiusDB - 3;
            float r2 = radiusDB + 3;
            float x1 = cx + r1 * (float)Math.cos(Math.toRadians(angle));
            float y1 = cyBase + r1 * (float)Math.sin(Math.toRadians(angle));
            float x2 = cx + r2 * (float)Math.cos(Math.toRadians(angle));
            float y2 = cyBase + r2 * (float)Math.sin(Math.toRadians(angle));
            Paint pTick = new Paint(Paint.ANTI_ALIAS_FLAG);
            pTick.setColor(vuPoints[i] >= zeroPoint ? Color.RED : Color.BLACK);
            pTick.setStrokeWidth(1.5f);
            canvas.drawLine(x1, y1, x2, y2, pTick);

            float lblR = radiusDB + 12;
            float lx = cx + lblR * (float)Math.cos(Math.toRadians(angle));
            float ly = cyBase + lblR * (float)Math.sin(Math.toRadians(angle));
            scalePaint.setTextSize(h * 0.12f);
            scalePaint.setColor(vuPoints[i] >= zeroPoint ? Color.RED : Color.BLACK);
            canvas.drawText(vuLbls[i], lx, ly, scalePaint);
        }

        String[] pctLbls = {"0", "20", "40", "60", "80", "100"};
        for (int i = 0; i < pctLbls.length; i++) {
            // Percent marks are spread evenly over 0 to zeroPoint, so 100 lines up with the 0 dB
            // mark; for i = 2 the progress is 0.4, the point 0.34, and the angle 235 + 23.8 =
            // 258.8 degrees.
            float progress = (float) i / (pctLbls.length - 1);
            float pctPoint = progress * zeroPoint;
            float angle = startAngle + (sweep * pctPoint);
            // These ticks and labels run inward from the inner arc, keeping them clear of the dB
            // labels outside.
            float r1 = radiusPct - 6;
            float r2 = radiusPct;
            float x1 = cx + r1 * (float)Math.cos(Math.toRadians(angle));
            float y1 = cyBase + r1 * (float)Math.sin(Math.toRadians(angle));
            float x2 = cx + r2 * (float)Math.cos(Math.toRadians(angle));
            float y2 = cyBase + r2 * (float)Math.sin(Math.toRadians(angle));
            Paint pT = new Paint(Paint.ANTI_ALIAS_FLAG); pT.setColor(Color.BLACK); pT.setStrokeWidth(1f);
            canvas.drawLine(x1, y1, x2, y2, pT);
            float lR = radiusPct - 12;
            float px = cx + lR * (float)Math.cos(Math.toRadians(angle));
            float py = cyBase + lR * (float)Math.sin(Math.toRadians(angle));
            scalePaint.setTextSize(h * 0.10f); scalePaint.setColor(Color.BLACK);
            canvas.drawText(pctLbls[i], px, py, scalePaint);
        }

        // Decorations
        scalePaint.setColor(Color.BLACK);
        scalePaint.setTextSize(h * 0.18f);
        canvas.drawText("VU", x + w*0.82f, y + h*0.9f, scalePaint);
        canvas.drawText(label, x + w*0.5f, y + h*0.9f, scalePaint);

        // --- NEEDLE ---
        // Uses the smoothed needle position
        float needleAngle = startAngle + (sweep * level);
        float needleLen = radiusDB - 2;

        float nx = cx + needleLen * (float)Math.cos(Math.toRadians(needleAngle));
        float ny = cyBase + needleLen * (float)Math.sin(Math.toRadians(needleAngle));

        Paint pNeedle = new Paint(Paint.ANTI_ALIAS_FLAG);
        pNeedle.setColor(Color.BLACK);
        pNeedle.setStrokeWidth(2.5f);
        canvas.drawLine(cx, cyBase, nx, ny, pNeedle);

        // Draw the "Spade" tip
        Path arrow = new Path();
        float arrowSize = h * 0.12f; // Short point
        canvas.save(); // Save current canvas state
        // The tip shape is built pointing toward negative y (270 degrees), and rotating by
        // needleAngle + 90 turns it to needleAngle, along the needle; save and restore keep the
        // rotation from affecting the hub.
        canvas.rotate(needleAngle + 90f, nx, ny); // Rotate canvas to align arrow with needle direction

        arrow.moveTo(nx, ny); // Tip of the needle
        arrow.lineTo(nx - arrowSize/2, ny + arrowSize); // Left corner
        arrow.quadTo(nx, ny + arrowSize*0.7f, nx + arrowSize/2, ny + arrowSize); // Right corner, creates a curve to a flattened bottom
        arrow.close();
        canvas.drawPath(arrow, pNeedle);

        canvas.restore(); // Restore the canvas state

        Paint pHub = new Paint(Paint.ANTI_ALIAS_FLAG); pHub.setColor(0xFF222222);
        canvas.drawCircle(cx, cyBase, 6, pHub);
    }

    /**
     * Truncates level * numLeds to a segment count; segments 0 to 6 use green and 7 to 9 use red.
     */
    private void drawHorizontalBar(Canvas canvas, float startX, float startY, float level) {
        int activeLeds = (int) (level * numLeds);
        for (int i = 0; i < numLeds; i++) {
            float left = startX + (i * (ledWidthPx + ledSpacingXPx));
            float top = startY;
            float right = left + ledWidthPx;
            float bottom = startY + ledHeightPx;
            // DOT lights only segment activeLeds - 1, so a level below 0.1 lights nothing; for
            // 0.73 the count is 7, so bar mode lights segments 0 to 6 and dot mode lights segment
            // 6.
            boolean shouldBeOn = (currentMode == Mode.DOT) ? (i == activeLeds - 1) : (i < activeLeds);
            Paint p = shouldBeOn ? (i < 7 ? greenPaint : redPaint) : offPaint;
            canvas.drawRect(left, top, right, bottom, p);
        }
    }

    private void drawScale(Canvas canvas, float startX, float y) {
        // Restores the bar-scale colour, size and alignment that drawSingleAnalogMeter may have
        // changed.
        scalePaint.setColor(0xFFCCCCCC); scalePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8f, getResources().getDisplayMetrics())); scalePaint.setTextAlign(Paint.Align.CENTER);
        String[] lbls = {"-20", "-15", "-10", "-5", "-3", "0", "+2", "+4"};
        // Segment index each label is centred under; segments 1 and 3 have no label, and "0" sits
        // over segment 7, the first red one.
        int[] idxs = {0, 2, 4, 5, 6, 7, 8, 9};
        for (int i = 0; i < lbls.length; i++) {
            float cx = startX + (idxs[i] * (ledWidthPx + ledSpacingXPx)) + (ledWidthPx / 2f);
            canvas.drawText(lbls[i], cx, y + scaleHeightPx, scalePaint);
        }
    }
}
