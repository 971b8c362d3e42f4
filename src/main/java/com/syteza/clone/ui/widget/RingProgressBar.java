/*
 * Draws a circular progress indicator with a full background ring, plus a progress arc or pie
 * wedge that starts at twelve o'clock and sweeps clockwise in proportion to progress / max. In
 * ring style it also draws a bold centred label. The constructor must run initAttrs before
 * initPaint, because the paints copy the attribute values. setProgress clamps its value and
 * redraws through postInvalidate, so it can be called off the UI thread; the other setters only
 * update paints and show on the next draw.
 */
package com.syteza.clone.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.ui.R;

/**
 * 自定义的圆环圆心百分比进度条
 */

public class RingProgressBar extends View {
	/**
	 * 画笔对象
	 */
 	private Paint ringPaint;
	private Paint ringProgressPaint;
	private Paint txtPaint;

	/**
	 * 属性
	 */
	private int ringColor;
	private int ringProgressColor;
	private int textColor;
	private float textSize;
	private float ringWidth;

	private int max;
	private int progress;

	private boolean textIsDisplayable;
	/**
	 * Values of the style attribute: 0 draws an open arc with a label, and 1 draws a filled wedge
	 * with no label.
	 */
	public static final int STROKE = 0;//闭环，缺口
	public static final int FILL = 1;
	private int style;//风格
	private Context mContext;

	public RingProgressBar(Context context) {
		this(context, null);
	}

	public RingProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RingProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mContext = context;
		initAttrs(context, attrs);
		initPaint();
	}

	/**
	 *  属性设置
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RingProgressBar);

		ringColor =  mTypedArray.getColor(R.styleable.RingProgressBar_ringColor, Color.GRAY);
		ringProgressColor = mTypedArray.getColor(R.styleable.RingProgressBar_ringProgressColor, Color.GREEN);
		textColor = mTypedArray.getColor(R.styleable.RingProgressBar_textColor, Color.GREEN);
		// getDimension returns the fallback unchanged, so these defaults are raw pixels; tablets
		// get the smaller 12.
		textSize = mTypedArray.getDimension(R.styleable.RingProgressBar_textSize, Utilities.isTabletDevice(context)?12:16);
		ringWidth = mTypedArray.getDimension(R.styleable.RingProgressBar_ringWidth, 5);

		max = mTypedArray.getInteger(R.styleable.RingProgressBar_max, 100);
		textIsDisplayable = mTypedArray.getBoolean(R.styleable.RingProgressBar_textIsDisplayable, true);
		// Any value other than STROKE or FILL leaves the progress paint at its default style, and
		// onDraw then draws no progress.
		style = mTypedArray.getInt(R.styleable.RingProgressBar_style, 0);
		mTypedArray.recycle();
	}

	/**
	 *  画笔初始化设置
	 */
	private void initPaint() {
		ringPaint = new Paint();/**     *  圆环的画笔初始化设置     */
		ringPaint.setColor(ringColor);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(ringWidth);
		ringPaint.setAntiAlias(true);//抗锯齿

		ringProgressPaint = new Paint();/**     *  圆环进度的画笔初始化设置     */
		ringProgressPaint.setColor(ringProgressColor);
		ringProgressPaint.setStrokeWidth(ringWidth);
		ringProgressPaint.setAntiAlias(true);
		switch (style) {
			case FILL://圆形
				ringProgressPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				break;
			case STROKE://闭环
				ringProgressPaint.setStyle(Paint.Style.STROKE);
				break;
		}

        /* 进度文字的画笔 */
		txtPaint = new Paint();
		txtPaint.setColor(textColor);
		txtPaint.setTextSize(textSize);
		txtPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int centre = getWidth() / 2;
		int centreY = getHeight() / 2;
		// The radius comes from the width only and is pulled in by half the stroke, so the ring's
		// outer edge touches the side edges: width 100 and ring width 5 give radius 47.
		int radius = (int) (centre - ringWidth / 2);
		canvas.drawCircle(centre, centreY, radius, ringPaint);//画圆环
		RectF oval = new RectF(centre-radius, centreY-radius, centre+radius, centreY+radius);//圆环的矩形区域
		switch (style) {
			case STROKE: //画圆弧 ，不使用填充。空一部分
				// The sweep uses integer division: progress 25 of max 100 gives 9000 / 100 = 90
				// degrees, a quarter ring. A max of 0 draws nothing instead of dividing by zero.
				canvas.drawArc(oval, -90, max == 0 ? 0 : 360 * progress / max, false, ringProgressPaint);
				break;
			case FILL://画弧线，使用填充
				if (progress != 0) {
					// useCenter is true, so the arc is joined to the centre as a filled wedge.
					canvas.drawArc(oval, -90, 360 * progress / max, true, ringProgressPaint);
				}
				break;
		}
		// The label is the raw progress value plus a percent sign, so it reads as a percentage
		// when max is the default 100.
		String str = progress + "%";
		float textWidth = txtPaint.measureText(str, 0, str.length());
		ZLog.d("RingProgressBar", textIsDisplayable+","+progress+","+(style == STROKE));
		if (textIsDisplayable && progress != 0 && style == STROKE) {
			Paint.FontMetrics fontMetrics = txtPaint.getFontMetrics();
			// Moves the baseline below the ring centre by an amount derived from the text size and
			// font metrics, so the digits sit around the centre.
			float offsetY = textSize / 2 + (fontMetrics.descent - (-fontMetrics.ascent + fontMetrics.descent) / 4);
			canvas.drawText(str, centre - textWidth / 2, centreY + offsetY, txtPaint);
		}
	}

	public synchronized int getMax() {
		return max;
	}

	/**
	 * 设置进度的最大值
	 */
	public synchronized void setMax(int max) {
		// This neither clamps the current progress nor redraws.
		if (max < 0) {
			throw new IllegalArgumentException("max not less than 0");
		}
		this.max = max;
	}

	public synchronized int getProgress() {
		return progress;
	}

	/**
	 * 设置进度
	 */
	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			throw new IllegalArgumentException("progress not less than 0");
		}
		// Values above max are clamped, so 150 with max 100 shows a full ring.
		if (progress > max) {
			progress = max;
		}
		if (progress <= max) {
			this.progress = progress;
			postInvalidate();//非UI线程调用
		}
	}

	public int getRingColor() {
		return ringColor;
	}

	public void setRingColor(int ringColor) {
		this.ringColor = ringColor;
		ringPaint.setColor(ringColor);
	}

	public int getRingProgressColor() {
		return ringProgressColor;
	}

	public void setRingProgressColor(int ringProgressColor) {
		this.ringProgressColor = ringProgressColor;
		ringProgressPaint.setColor(ringProgressColor);
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		txtPaint.setColor(textColor);
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		txtPaint.setTextSize(textSize);
	}

	public float getRingWidth() {
		return ringWidth;
	}

	public void setRingWidth(float ringWidth) {
		// Both paints share this stroke width, and onDraw derives the radius from it, so the ring
		// resizes on the next draw.
		this.ringWidth = ringWidth;
		ringPaint.setStrokeWidth(ringWidth);
		ringProgressPaint.setStrokeWidth(ringWidth);
	}
}
