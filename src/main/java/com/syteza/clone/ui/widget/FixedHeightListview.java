/*
 * ListView that sizes itself to the full height of all its rows instead of scrolling within a
 * limited height.
 */
package com.syteza.clone.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 满高的ListView
 */

public class FixedHeightListview extends ListView {
	public FixedHeightListview(Context context) {
		super(context);
	}

	public FixedHeightListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedHeightListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FixedHeightListview(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's height limit is replaced by AT_MOST with Integer.MAX_VALUE >> 2, which fits
		// the 30 size bits of a MeasureSpec, so ListView measures the summed height of its rows.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
