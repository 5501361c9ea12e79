/*
 * Draws a horizontal range slider with two draggable circles, start and end, on a line, and turns
 * their pixel offsets along that line into values scaled to maxVal. Sizes and colors come from XML
 * attributes in the constructor. onDraw clamps the offsets to a line length it computes from the
 * view width. onTouchEvent picks a circle on press, moves it on drag and restores its resting look
 * on release. Every move goes through setStartPos or setEndPos, which keep the start before the
 * end and notify the registered listeners; getStartValue and getEndValue divide by LineLength,
 * which only onDraw assigns, so they rely on a prior draw.
 */
package com.norretro.mp3edit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class DoubleSlider extends View {

    /**
     * startPos and endPos are pixel offsets from the left end of the drawn line, not slider
     * values; CurrentRadiusStart and CurrentRadiusEnd are the radii actually drawn, switched
     * between CircleRadius and selectedCircleRadius by touch.
     */
    private float CircleRadius, LineLength, selectedCircleRadius, LineStrokeWidth, endPos, startPos, CurrentRadiusStart, CurrentRadiusEnd;
    /**
     * startColor and endColor are the colors currently painted, while startCircleColor and
     * endCircleColor are the resting colors restored on release; pressedCircle is 1 for the start
     * circle and 2 for the end circle.
     */
    private int startColor, endColor, startCircleColor, endCircleColor, lineColor, onFocusColor, pressedCircle,maxVal;
    /**
     * Raw x of the press, kept only to pick a circle on the first move when both were hit.
     */
    private float prevXPos;
    private boolean isPressed = false, isConfused = false;
    private ArrayList<OnStartValueChanged> listenersStart = new ArrayList<>();
    private ArrayList<OnEndValueChanged> listenersEnd = new ArrayList<>();
    private Paint StartCirclePaint = new Paint(), EndCirclePaint = new Paint(), LinePaint = new Paint();

    public void setMaxVal(int maxVal   )
    {
        this.maxVal=maxVal;

    }
    public interface OnStartValueChanged {
        void onStartValueChanged(float value);
    }
    public interface OnEndValueChanged {
        void onEndValueChanged(float value);
    }
    public void AddStartButtonListeners(OnStartValueChanged listener) {
        listenersStart.add(listener);
    }
    public void AddEndButtonListeners(OnEndValueChanged listener) {
        listenersEnd.add(listener);
    }
    public void clearListeners() {
        listenersEnd.clear();
        listenersStart.clear();
    }

    public DoubleSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxVal = 0;
        // A software layer lets the shadow layers set on the circle paints be drawn; the second
        // call replaces the first, so only the layer type matters here.
        setLayerType(View.LAYER_TYPE_SOFTWARE, StartCirclePaint);
        setLayerType(View.LAYER_TYPE_SOFTWARE, EndCirclePaint);

        // The TypedArray is recycled in the finally block even if reading an attribute throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DoubleSlider,
                0, 0);

        try {
            startCircleColor = a.getInt(R.styleable.DoubleSlider_startCircleColor, 0);

            endCircleColor = a.getInt(R.styleable.DoubleSlider_endCircleColor, 0);

            CircleRadius = a.getDimension(R.styleable.DoubleSlider_circleRadius, 1.0f);

            lineColor = a.getInt(R.styleable.DoubleSlider_lineColor, 0);

            onFocusColor = a.getInt(R.styleable.DoubleSlider_onFocusColor, 0);

            LineStrokeWidth = a.getDimension(R.styleable.DoubleSlider_lineStrokeWidth, 1.0f);

            // These defaults are pixel offsets; an end of 0 is moved to the line's end on the
            // first draw.
            startPos = a.getFloat(R.styleable.DoubleSlider_defaultStartLength, 0f);

            endPos = a.getFloat(R.styleable.DoubleSlider_defaultEndLength, 0f);


        } finally {
            a.recycle();
        }
        // Computed here and in setCircleRadius. The line margins use this enlarged radius so a
        // focused circle still fits inside the view.
        selectedCircleRadius = CircleRadius * 1.3f;
        setCurrentRadiusStart(CircleRadius);
        setCurrentRadiusEnd(CircleRadius);
        // Start the painted colors at the resting colors so the first draw shows them.
        setEndCurrentColor(endCircleColor);
        setStartCurrentColor(startCircleColor);
    }

    protected void onDraw(Canvas canvas) {

        StartCirclePaint.setStyle(Paint.Style.FILL);
        StartCirclePaint.setAntiAlias(true);

        EndCirclePaint.setStyle(Paint.Style.FILL);
        EndCirclePaint.setAntiAlias(true);

        if (CircleRadius > getHeight() / 2)
            CircleRadius = getHeight() / 2;

        LinePaint.setColor(lineColor);
        LinePaint.setStrokeWidth(LineStrokeWidth);

        StartCirclePaint.setColor(startColor);
        EndCirclePaint.setColor(endColor);

        // The line is inset by 10 px plus the enlarged radius on each side, so circles drawn at
        // offset 0 or LineLength stay inside the view.
        canvas.drawLine(10 + selectedCircleRadius, getHeight() / 2, getWidth() - 10 - selectedCircleRadius, getHeight() / 2, LinePaint);

        // For example, width 300 and selectedCircleRadius 13 give 300 - 20 - 26 = 254 px.
        LineLength = getWidth() - 20 - selectedCircleRadius * 2;

        if (startPos > LineLength)
            startPos = LineLength;

        // an end position of 0 means "not set yet": place it at the end of the line
        if (endPos > LineLength || endPos == 0)
            endPos = LineLength;

        canvas.drawCircle(10 + selectedCircleRadius + startPos, getHeight() / 2, CurrentRadiusStart, StartCirclePaint);
        canvas.drawCircle(10 + selectedCircleRadius + endPos, getHeight() / 2, CurrentRadiusEnd, EndCirclePaint);

    }

    // true if the screen x coordinate lies within the circle at the given line position
    private boolean isPointingOn(float CirclePos, float XPos) {
        return Math.abs(XPos-(CirclePos + 10 + getX() + CircleRadius))< CircleRadius;
    }

    private void setCurrentRadiusStart(float rad)
    {
        CurrentRadiusStart = rad;
        // The shadow blur grows with the radius, e.g. radius 20 gives a 3 px blur, offset 6 px
        // downward in translucent black.
        StartCirclePaint.setShadowLayer(CurrentRadiusStart * 0.15f, 0.0f, 6.0f, 0x50000000);
    }

    private void setCurrentRadiusEnd(float rad)
    {
        CurrentRadiusEnd = rad;
        EndCirclePaint.setShadowLayer(CurrentRadiusEnd * 0.15f, 0.0f, 6.0f, 0x50000000);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Screen x is used, and the drag code subtracts getX() to bring it toward the view's own
        // coordinates.
        int x = (int) event.getRawX();
        switch (event.getAction()) {

            case MotionEvent.ACTION_MOVE:

                // both circles were under the finger: pick one by the direction of the first move
                if(isConfused) {
                    isConfused = false;
                    // Moving right picks the end circle and moving left or not at all picks the
                    // start circle, so overlapping circles can still be pulled apart.
                    if (prevXPos < x) {
                        pressedCircle = 2;
                        setCurrentRadiusEnd(selectedCircleRadius);
                        setEndCurrentColor(onFocusColor);
                    } else {

                        setCurrentRadiusStart(selectedCircleRadius);
                        setStartCurrentColor(onFocusColor);
                        pressedCircle = 1;
                    }
                }

                // pressedCircle keeps its last value after release, so isPressed is what stops
                // stale drags.
                if (isPressed && pressedCircle == 1) {
                    // Each move sets the offset directly from the finger position rather than
                    // adding a delta, so the circle jumps to follow the finger.
                    setStartPos(x - getX() - selectedCircleRadius);
                } else if (isPressed && pressedCircle == 2) {
                    setEndPos(x - getX() - selectedCircleRadius);
                }

                break;

            case MotionEvent.ACTION_DOWN:
            {
                // The both-hit case must be tested first, since the single-circle branches would
                // otherwise always claim the start circle.
                if (isPointingOn(startPos, x) && isPointingOn(endPos,x)) {
                    isConfused = true;
                    prevXPos = x;
                    isPressed = true;

                }
                else if (isPointingOn(startPos, x)) {
                    isPressed = true;
                    pressedCircle = 1;

                    setCurrentRadiusStart(selectedCircleRadius);
                    setStartCurrentColor(onFocusColor);
                } else if (isPointingOn(endPos, x)) {
                    isPressed = true;
                    pressedCircle = 2;

                    setCurrentRadiusEnd(selectedCircleRadius);
                    setEndCurrentColor(onFocusColor);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                // Both circles are reset because after a confused press either one may have been
                // enlarged.
                if(isPressed) {
                    setStartCurrentColor(startCircleColor);
                    setEndCurrentColor(endCircleColor);

                    setCurrentRadiusStart(CircleRadius);
                    setCurrentRadiusEnd(CircleRadius);
                    isPressed = false;
                }
                break;
        }
        // Returning true for every action keeps the move and up events of the gesture coming to
        // this view.
        return true;
    }

    public float getCircleRadius() {
        return CircleRadius;
    }

    public float getLineStrokeWidth() {
        return LineStrokeWidth;
    }

    public int getEndCircleColor() {
        return endCircleColor;
    }

    public int getLineColor() {
        return lineColor;
    }

    public int getStartCircleColor() {
        return startCircleColor;
    }

    public int getOnFocusColor() {
        return onFocusColor;
    }

    /**
     * Returning early on an equal radius skips a redundant redraw; otherwise the enlarged radius
     * is recomputed and both drawn radii are reset, so a circle focused mid-drag shrinks back.
     */
    public void setCircleRadius(float circleRadius) {
        if (CircleRadius == circleRadius)
            return;
        this.CircleRadius = circleRadius;
        selectedCircleRadius = CircleRadius * 1.3f;
        setCurrentRadiusStart(CircleRadius);
        setCurrentRadiusEnd(CircleRadius);
        this.invalidate();
    }

    /**
     * Sets the painted start color directly; the next release overwrites it with startCircleColor.
     */
    public void setStartColor(int startColor) {
        if (this.startColor == startColor)
            return;
        this.startColor = startColor;
        this.invalidate();
    }

    /**
     * Changes only the resting color, which appears after the next release.
     */
    public void setEndCircleColor(int endCircleColor) {
        if (this.endCircleColor == endCircleColor)
            return;
        this.endCircleColor = endCircleColor;
        this.invalidate();
    }
    private void setStartCurrentColor(int startColor) {

        if (this.startColor == startColor)
            return;
        this.startColor = startColor;
        this.invalidate();
    }
    private void setEndCurrentColor(int endColor) {
        if (this.endColor == endColor)
            return;
        this.endColor = endColor;
        this.invalidate();
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
        this.invalidate();
    }

    public void setLineStrokeWidth(float lineStrokeWidth) {
        this.LineStrokeWidth = lineStrokeWidth;
        this.invalidate();
    }

    public void setStartCircleColor(int startCircleColor) {
        this.startCircleColor = startCircleColor;
        this.invalidate();
    }

    private void setStartPos(float startPos) {
        this.startPos = startPos;
        // Keeps the start 2 px before the end, e.g. end 100 and request 150 give 98; the zero
        // clamp runs after, so it wins when the end is below 2.
        if (this.startPos >= endPos)
            this.startPos = this.endPos - 2;
        if (this.startPos < 0)
            this.startPos = 0;
        // Listeners get the scaled value, not the pixel offset, on every call, even if the clamped
        // position did not change.
        for (OnStartValueChanged a : listenersStart) {
            a.onStartValueChanged(getStartValue());
        }


        invalidate();
    }

    public void setStartPosition(float startPos) {
        setStartPos(10 + startPos/getMaxVal()* 100);
    }

    private void setEndPos(float endPos) {

        this.endPos = endPos;
        // An offset of 0 or past the line snaps to LineLength; below the start it becomes start +
        // 2, e.g. start 80 and request 50 give 82, and an offset equal to the start is kept.
        if (this.endPos > LineLength || this.endPos == 0)
            this.endPos = LineLength;
        if (this.endPos < startPos)
            this.endPos = this.startPos + 2;

        for (OnEndValueChanged a : listenersEnd) {
            a.onEndValueChanged(getEndValue());

        }
        invalidate();

    }
    public void setEndPosition(float endPos) {
        // Converts to a pixel offset before clamping, as setStartPosition does; e.g. 50 with maxVal
        // 200 gives 10 + 25 = 35 px.
        setEndPos(10 + endPos/getMaxVal()* 100);
    }
    public int getMaxVal()
    {
        return maxVal;
    }
    public float getStartValue() {
        // Scales the offset linearly, e.g. startPos 127 with LineLength 254 and maxVal 200 gives
        // 100.
        return startPos*maxVal / LineLength;
    }

    public float getEndValue() {
        return endPos*maxVal / LineLength;
    }
}
