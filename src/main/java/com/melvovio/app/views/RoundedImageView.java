/*
 * onDraw clips the image to the largest circle centered in the view, then strokes a border circle
 * whose width and color come from the setters.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image cut to a circle, with a border around it.
 */
public class RoundedImageView extends ImageView {

    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        border.setStyle(Paint.Style.STROKE);
    }

    public void setBorderWidth(int width) {
        border.setStrokeWidth(width);
        invalidate();
    }

    public void setColor(int color) {
        border.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // save and restore limit the clip to the image, so the border drawn afterwards is not cut.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
        // The stroke is centered on its path, so shrinking the radius by half the width keeps it
        // inside the view: in a 100 px view with width 4, the border spans radius 46 to 50.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - border.getStrokeWidth() / 2, border);
    }
}
