/*
 * Replaces the barcode scanner's viewfinder drawing with a square frame centred horizontally at a
 * fixed top margin, a dimmed mask around it, and a scan-line drawable that slides down inside the
 * frame. It reuses the base class's paint, maskColor and laserVisibility. While laserVisibility is
 * true, each onDraw moves the line and schedules the next frame 80 ms later, and pause and resume
 * only flip that flag.
 */
package com.syteza.clone.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.content.res.ResourcesCompat;

import com.journeyapps.barcodescanner.ViewfinderView;
import com.syteza.clone.ui.R;

/**
 *  自定义扫描控件
 */
public class CustomViewfinderView extends ViewfinderView {

    private Drawable scanLineDrawable;
    private Drawable scanFrameDrawable;
    private Rect scanFrameRect;
    private int scanLinePosition = 0;
    private int scanLineHeight;
    private int scanFrameWidth;
    private int scanFrameHeight;
    private int scanFrameMarginTop;
    private int moveSize;

    public CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomViewfinderView, 0, 0);
        scanLineDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_scan_line, null);
        scanFrameDrawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_scan_frame_rec, null);
        try {
            scanLineHeight = typedArray.getDimensionPixelSize(R.styleable.CustomViewfinderView_scanning_line_size, getResources().getDimensionPixelSize(R.dimen.dp_86));
            scanFrameMarginTop = typedArray.getDimensionPixelSize(R.styleable.CustomViewfinderView_scanning_margin_top, getResources().getDimensionPixelSize(R.dimen.dp_214));
            scanFrameWidth = typedArray.getDimensionPixelSize(R.styleable.CustomViewfinderView_scanning_frame_length, getResources().getDimensionPixelSize(R.dimen.dp_200));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            typedArray.recycle();
        }
        scanFrameHeight = scanFrameWidth;
        // The frame's height always equals its configured length. The line advances a tenth of its
        // own height per frame, for example 8 px for an 80 px line.
        moveSize = scanLineHeight / 10;
        scanFrameRect = new Rect();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // super.onDraw is not called, so the base class draws nothing. The frame is recomputed on
        // each draw from the current width.
        int width = getWidth();
        int height = getHeight();
        int left = (width - scanFrameWidth) / 2;
        int right = left + scanFrameWidth;
        int top = scanFrameMarginTop;
        int bottom = scanFrameMarginTop + scanFrameHeight;
        scanFrameRect.set(left, top, right, bottom);
        paint.setColor(maskColor);
        // The four rectangles dim the areas above, left of, right of and below the frame, leaving
        // the frame itself clear.
        canvas.drawRect(0, 0, width, scanFrameRect.top, paint);//画掩膜区域（上）
        canvas.drawRect(0, scanFrameRect.top, scanFrameRect.left, scanFrameRect.bottom + 1, paint);//画掩膜区域（左）
        canvas.drawRect(scanFrameRect.right + 1, scanFrameRect.top, width, scanFrameRect.bottom + 1, paint);//画掩膜区域（右）
        canvas.drawRect(0, scanFrameRect.bottom + 1, width, height, paint);//画掩膜区域（下）

        scanFrameDrawable.setBounds(scanFrameRect);//绘制区域边框
        scanFrameDrawable.draw(canvas);

        if (laserVisibility) {
            int scrollHeight = 0;
            // Near the bottom the line's bounds are shortened rather than pushed past the frame:
            // with frame height 200, line height 80 and position 150, scrollHeight is -30 and the
            // bottom lands at top + 200.
            if (scanLinePosition + scanLineHeight > scanFrameHeight) {//移动距离（扫描线到下方边线的时候）
                scrollHeight = -(scanLinePosition + scanLineHeight - scanFrameHeight);
            }
            scanLineDrawable.setBounds(left, top + scanLinePosition, right, top + scanLineHeight + scanLinePosition + scrollHeight);
            scanLineDrawable.draw(canvas);
            scanLinePosition += moveSize;
            // At exactly the frame height the line is drawn with zero height; past it, the line
            // restarts at the top.
            if (scanLinePosition > scanFrameHeight) {
                scanLinePosition = 0;
            }
            postInvalidateDelayed(80);
        }

    }

    public void pause() {
        laserVisibility = false;
    }

    /**
     * Only sets the flag; the line and its redraw loop resume on the view's next draw.
     */
    public void resume() {
        laserVisibility = true;
    }

    public boolean isScaning() {
        return laserVisibility;
    }

}
