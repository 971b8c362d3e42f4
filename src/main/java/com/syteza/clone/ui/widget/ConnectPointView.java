/*
 * Draws an animated row of six gradient-coloured dots that lights one more dot on each draw and
 * then wraps back to none. The dots run along the width when the orientation attribute is
 * "horizontal", and along the height for any other value or none. While animating is set, onDraw
 * advances the count and re-posts itself every 100 ms, so the animation is a self-driving
 * invalidate loop. connectComplete stops the loop, fills all six dots and overlays a completion
 * icon, and connecting restarts the cycle.
 */
package com.syteza.clone.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import com.syteza.clone.ui.R;

/**
 *  动态克隆进度指示器
 */
public class ConnectPointView extends View {

    private static final int MAX_PROGRESS = 6;
    private static final long ANIMATION_DELAY = 100L;//动画间隔
    /**
     * Colour resources for dots 0 to 5 in drawing order; onDraw indexes up to MAX_PROGRESS - 1, so
     * this needs at least MAX_PROGRESS entries.
     */
    private static final int[] CIRCLE_COLOR = new int[]{//渐变色
            R.color.color_connect_point5, R.color.color_connect_point4,
            R.color.color_connect_point3, R.color.color_connect_point2,
            R.color.color_connect_point1, R.color.color_connect_point0
    };

    private final int[] colorArray;
    private Paint paint;
    private int iconSize;
    private float roundRadius = 6;
    /**
     * Number of dots the next frame draws, from 0 to MAX_PROGRESS; onDraw changes it, so any extra
     * redraw also moves the animation forward.
     */
    private int currentProgress = 0;//当前进度
    private boolean animating = true;
    private boolean connectComplete = false;//是否完成
    private String direction;//展示方向（竖直、水平）
    private BitmapDrawable bitmapDrawable;
    private Rect bitmapDest;

    public ConnectPointView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        colorArray = new int[CIRCLE_COLOR.length];
        init(context, attrs);
    }

    public ConnectPointView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        colorArray = new int[CIRCLE_COLOR.length];
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ConnectPointView, 0, 0);
        try {
            // The attribute gives the dot diameter, so it is halved here to get the radius that
            // all spacing uses.
            roundRadius = typedArray.getDimensionPixelSize(R.styleable.ConnectPointView_small_point_size, getResources().getDimensionPixelSize(R.dimen.dp_6)) / 2f;
            iconSize = typedArray.getDimensionPixelSize(R.styleable.ConnectPointView_completion_icon_size, getResources().getDimensionPixelSize(R.dimen.dp_20));
            direction = typedArray.getString(R.styleable.ConnectPointView_point_orientation);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            typedArray.recycle();
        }
        for (int i = 0; i < colorArray.length; i++) {
            colorArray[i] = getContext().getColor(CIRCLE_COLOR[i]);
        }
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.icon_item_selected, null);
        if (drawable instanceof BitmapDrawable) {
            bitmapDrawable = (BitmapDrawable) drawable;
        }
        bitmapDest = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (connectComplete) {
            currentProgress = MAX_PROGRESS;
        } else {
            // Cycles through 1..6 and then 0. After connectComplete leaves it at 6, connecting
            // makes the next frame step to 7 and reset, so the restarted cycle begins empty.
            currentProgress++;
            if (currentProgress > MAX_PROGRESS) {
                currentProgress = 0;
            }
        }
        float distance;//间距
        float center;
        if ("horizontal".equals(direction)) {//水平方向
            // Gap between neighbouring dots so the first dot touches the start edge and the last
            // touches the far edge: with width 200 and radius 3, the six diameters take 36,
            // leaving 164 over five gaps of 32.8 each.
            distance = (getMeasuredWidth() - roundRadius * 2f * MAX_PROGRESS) / (MAX_PROGRESS - 1);
            center = getMeasuredHeight() / 2f;
        } else {
            distance = (getMeasuredHeight() - roundRadius * 2f * MAX_PROGRESS) / (MAX_PROGRESS - 1);
            center = getMeasuredWidth() / 2f;
        }

        for (int i = 0; i < currentProgress; i++) {//绘制当前进度的圆
            paint.setColor(colorArray[i]);//设置颜色
            if ("horizontal".equals(direction)) {
                canvas.drawCircle(roundRadius + distance * i + i * 2 * roundRadius, center, roundRadius, paint);//左边距 + 间距 + 前面的圆直径
            } else {
                canvas.drawCircle(center, roundRadius + distance * i + i * 2 * roundRadius, roundRadius, paint);
            }
        }
        if (connectComplete) {
            if ("horizontal".equals(direction)) {//水平方向
                int top = (getMeasuredHeight() - iconSize) / 2;
                // The length equals 12 radii plus 5 gaps, so subtracting 2 gaps and 5 radii leaves
                // the centre of dot 3, and the icon is centred on the fourth dot; with the example
                // and a 20 px icon, left = 200 - 65.6 - 15 - 10, about 109.
                int left = (int) (getMeasuredWidth() - (distance * 2) - roundRadius * 5 - iconSize / 2);
                bitmapDest.set(left, top, left + iconSize, top + iconSize);
            } else {
                int left = (getMeasuredWidth() - iconSize) / 2;
                int top = (int) (getMeasuredHeight() - distance * 2 - roundRadius * 5 - iconSize / 2);
                bitmapDest.set(left, top, left + iconSize, top + iconSize);
            }
            bitmapDrawable.setBounds(bitmapDest);
            bitmapDrawable.draw(canvas);
        }
        // After connectComplete this frame is the last one posted, so the completed state stays
        // still.
        if (animating) {
            postInvalidateDelayed(ANIMATION_DELAY);
        }
    }

    public void connectComplete() {
        animating = false;
        connectComplete = true;
        invalidate();
    }

    public void connecting() {
        animating = true;
        connectComplete = false;
        invalidate();
    }
}
