/*
 * Stacks a fixed view and a slide view vertically, and lets touches on the fixed view switch the
 * slide view between fixed and sliding. addFixedView and setSlideView each put the new child in
 * place of the previous one, appending it to the end of the layout. setMainView only stores a
 * reference and adds no child. checkFixedView is fed touch events from outside and calls
 * setViewFixed on the slide view, so both views must be set before it has any effect.
 */
package zui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

class SlideViewLayout extends LinearLayout {	
	private View mainView;
	private View fixedView;
	private Rect fixedViewBounds = new Rect();
	private SlideView slideView;
	
	public SlideViewLayout(Context context) {
		this(context, null);
	}

	public SlideViewLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideViewLayout(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public SlideViewLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initLayout();
	}

	/**
	 * Removes oldChild first, then detaches newChild from any current parent so that addView
	 * accepts it. A null newChild just clears the slot. A child without layout params fills the
	 * parent in both directions.
	 */
	private void replaceChild(View newChild,View oldChild, boolean toFront) {
		if (oldChild == newChild) {
			return;
		}
		if (oldChild != null) {
			removeView(oldChild);
		}
		if (newChild == null) return;
		ViewGroup.LayoutParams lp = null;
		if (newChild != null) {
			lp = newChild.getLayoutParams();
		}
		if (lp == null) lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if (newChild.getParent() != null) {
			ViewGroup parent = (ViewGroup)newChild.getParent();
			parent.removeView(newChild);
		}
		if (toFront) {
			addView(newChild, 0, lp);
		} else {
			addView(newChild, lp);
		}
	}
	
	private void initLayout() {
		setOrientation(VERTICAL);
	}
	
	// Returns 1 when the slide view was set fixed, 2 when it was set sliding again, 0 otherwise
	public int checkFixedView(MotionEvent event) {
		int result = 0;
		if (slideView != null && fixedView != null) {
			// The bounds are refreshed on every event, so they follow the fixed view if it moves.
			fixedView.getGlobalVisibleRect(fixedViewBounds);			
			boolean fvTouch = fixedViewBounds.contains((int)event.getRawX(),(int)event.getRawY());
			// A press inside the fixed view fixes the slide view. A move outside it, or the end of
			// the gesture, releases it. A move that stays inside returns 0.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (fvTouch) {
						Log.d("SlideViewEx","checkForFixedView:view is set to fixed view");
						slideView.setViewFixed(true);
						result = 1;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if (!fvTouch) {
						Log.d("SlideViewEx","checkForFixedView:view is set to slide view");
						slideView.setViewFixed(false);
						result = 2;
					}
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					Log.d("SlideViewEx","checkForFixedView:view is set to slide view");
					slideView.setViewFixed(false);
					result = 2;
				default:
					break;
			}
		}
		return result;
	}
	
	public SlideView getSlideView() {
		return slideView;
	}
	
	public void addFixedView(View view) {
		Log.d("SlideViewEx","addFixedView:view=" + view);
		replaceChild(view, fixedView, false);
		fixedView = view;
	}

	public View getMainView() {
		return mainView;
	}

	public void setSlideView(View view) {
		replaceChild(view, slideView, false);
		// The cast throws ClassCastException unless view is a SlideView or null.
		slideView = (SlideView)view;
	}
	
	public void setMainView(View view) {
		mainView = view;
	}
}
