/*
 * Draws a stroked arc that sweeps 270 degrees. Each draw moves its start angle and, while the view
 * is visible, schedules the next draw. At 30 degrees every 80 ms the arc turns about 375 degrees
 * per second.
 */
package com.syteza.clone.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.syteza.clone.ui.R;

/**
 * An indeterminate ring: an arc that turns while the view is shown.
 */
public class RingLoadingView extends View {
    private static final int STEP_DEGREES = 30;
    private static final long FRAME_MS = 80;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int startAngle;

    public RingLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp wide: 2 px at density 1, 6 px at density 3.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        paint.setColor(context.getColor(R.color.color_connect_point5));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centered on its path, so insetting by half its width keeps the arc inside
        // the view. A 6 px stroke gets a 3 px inset.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, startAngle, 270, false, paint);
        // This checks only this view's own visibility; when it is not VISIBLE at draw time, no
        // next frame is posted and the rotation stops.
        if (getVisibility() == VISIBLE) {
            // The modulo keeps the angle in 0..359: 330 + 30 wraps to 0.
            startAngle = (startAngle + STEP_DEGREES) % 360;
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
