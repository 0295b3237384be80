/*
 * A View that draws a list of Shape overlays on top of each other, in the order they were added.
 * Each shape is stretched to the view's area inside its padding. Every overlay fills its shape
 * with one Paint, then optionally outlines it with a second Paint that is forced to stroke style.
 * Callers keep the returned overlay to reach its Shape. Adding or clearing shapes does not
 * invalidate the view, so changes show on the next redraw.
 */
package com.cyvetix.imagetotext.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class HUDCanvasView extends View
{
    /**
     * List order is draw order, so later overlays paint over earlier ones.
     */
    private ArrayList<ShapeOverlay> shapes = new ArrayList<>();

    public HUDCanvasView(Context context)
    {
        super(context);
    }

    public HUDCanvasView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HUDCanvasView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Wraps the shape and paints in an overlay and appends it. Nothing is redrawn until the view
     * is next invalidated.
     */
    public ShapeOverlay addShape(Shape shape, Paint fillPaint, Paint strokePaint)
    {
        ShapeOverlay overlay = new ShapeOverlay(shape, fillPaint, strokePaint);
        this.shapes.add(overlay);
        return overlay;
    }
    public void clearShapes()
    {
        this.shapes.clear();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // For example, a 1080-pixel-wide view with 20 pixels of padding on each side gives a
        // content width of 1040.
        int contentWidth = getWidth() - paddingLeft - paddingRight;
        int contentHeight = getHeight() - paddingTop - paddingBottom;

        // save and restore undo the padding translation, so later drawing on this canvas is not
        // shifted.
        canvas.save();
        canvas.translate(paddingLeft, paddingTop);
        for (ShapeOverlay overlay : this.shapes)
        {
            Shape shape = overlay.getShape();
            // Each shape is resized on every draw, so shapes always fill the content area. Drawing
            // starts at the padding offset.
            shape.resize(contentWidth, contentHeight);
            overlay.draw(canvas);
        }
        canvas.restore();
    }

    public class ShapeOverlay
    {
        private final Paint fillPaint;

        private final Paint strokePaint;

        private final Shape shape;

        /**
         * Sets the passed stroke Paint to STROKE style in place, which also affects any other user
         * of that same Paint object.
         */
        public ShapeOverlay(Shape shape, Paint fillPaint, Paint strokePaint)
        {
            this.shape = shape;
            this.fillPaint = fillPaint;
            this.strokePaint = strokePaint;
            if (this.strokePaint != null)
                this.strokePaint.setStyle(Paint.Style.STROKE);
        }

        /**
         * Fill goes first so the outline is drawn over it.
         */
        public void draw(Canvas canvas)
        {
            this.shape.draw(canvas, fillPaint);
            if (strokePaint != null)
                this.shape.draw(canvas, strokePaint);
        }


        public Shape getShape()
        {
            return shape;
        }
    }
}
