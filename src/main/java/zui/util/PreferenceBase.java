/*
 * Helper that a preference widget delegates to through a callback. init reads padding overrides
 * and an activated background from styled attributes; adjustPaddings applies the overrides and
 * setActivated swaps backgrounds. onCreateView and onBindViewHolder each register a one-shot
 * pre-draw listener that counts title and summary lines. When that count changes it calls
 * refreshSelf. lineCount survives between binds, and its starting value is 0, so the callback
 * fires only when the measured total differs from the last one seen.
 */
package zui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import zui.platform.R;

public class PreferenceBase {

    public interface PreferenceCallback{
        public void refreshSelf();
    }

    private Drawable activatedDrawable;

    private Drawable defaultBackground;
    /**
     * -1 means unset. adjustPaddings treats any value of 0 or less as "keep the view's own
     * padding".
     */
    private int paddingStartOverride = -1;
    private int paddingEndOverride = -1;
    private int lineCount;
    private boolean needsRefresh;
    private PreferenceCallback callback;

    public PreferenceBase(final PreferenceCallback callback){
        this.callback = callback;
    }
    
    public void adjustPaddings(View view){
        // For example, start 24 and end -1 give start 24 while end, top and bottom keep the view's
        // current values.
        if (view != null && (paddingStartOverride > 0 || paddingEndOverride > 0)) {
            int paddingStart = paddingStartOverride > 0 ? paddingStartOverride : view.getPaddingStart();
            int paddingTop = view.getPaddingTop();
            int paddingEnd = paddingEndOverride > 0 ? paddingEndOverride : view.getPaddingEnd();
            int paddingBottom = view.getPaddingBottom();
            view.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);     
        }
    }

    public void init(Context context, AttributeSet attr, int defStyleAttr, int defStyleRes) {
        TypedArray a = context.obtainStyledAttributes(attr,
                R.styleable.Theme_Zui, defStyleAttr, defStyleRes);

        activatedDrawable = a.getDrawable(R.styleable.Theme_Zui_preferenceActivatedBackground);

        // paddingStart takes precedence; paddingLeft is read only when start is absent (-1). End
        // and right follow the same rule.
        paddingStartOverride = a.getDimensionPixelSize(
                R.styleable.Theme_Zui_android_paddingStart, -1);
        if (paddingStartOverride < 0) {
            paddingStartOverride = a.getDimensionPixelSize(
                    R.styleable.Theme_Zui_android_paddingLeft, -1);
        }
        paddingEndOverride = a.getDimensionPixelSize(
                R.styleable.Theme_Zui_android_paddingEnd, -1);
        if (paddingEndOverride < 0) {
            paddingEndOverride = a.getDimensionPixelSize(
                    R.styleable.Theme_Zui_android_paddingRight, -1);
        }
        // The TypedArray must not be touched after recycle, so every value is copied into fields
        // first.
        a.recycle();
    }

    public void onCreateView(View view){
        final View itemView = view;
        final ViewTreeObserver observer = itemView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removes itself so it runs once per registration. The observer is fetched again
                // and checked with isAlive because calling remove on a dead observer throws
                // IllegalStateException.
                if (itemView.getViewTreeObserver().isAlive()) {
                    itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                int lines = 0;
                TextView title = (TextView) itemView.findViewById(android.R.id.title);
                if (title != null) {
                    lines += title.getLineCount();
                }

                TextView summary = (TextView) itemView.findViewById(android.R.id.summary);
                // The summary counts only when it sits below the title. For example, a 2-line
                // title with a 1-line summary underneath gives 3; a summary beside the title gives
                // 2.
                if (summary != null && (title == null || title.getBottom() <= summary.getTop())) {
                    lines += summary.getLineCount();
                }

                if (lineCount != lines) {
                    lineCount = lines;
                    needsRefresh = true;
                }

                if (needsRefresh) {
                    needsRefresh = false;
                    if(callback != null){
                        callback.refreshSelf();
                    }
                }
                // Returning true lets the current frame draw; the refresh happens through the
                // callback.
                return true;
            }
        });
    }

    public void onBindView(View view){
        
    } 

    public void onBindViewHolder(PreferenceViewHolder holder){
        final View itemView = holder.itemView;
        // Refresh the preference once the title/summary line count is known.
        final ViewTreeObserver observer = itemView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Same one-shot removal as in onCreateView; both listeners update the shared
                // lineCount.
                if (itemView.getViewTreeObserver().isAlive()) {
                    itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                int lines = 0;
                TextView title = (TextView) itemView.findViewById(android.R.id.title);
                if (title != null) {
                    lines += title.getLineCount();
                }

                TextView summary = (TextView) itemView.findViewById(android.R.id.summary);
                if (summary != null && (title == null || title.getBottom() <= summary.getTop())) {
                    lines += summary.getLineCount();
                }

                if (lineCount != lines) {
                    lineCount = lines;
                    needsRefresh = true;
                }

                if (needsRefresh) {
                    needsRefresh = false;
                    if(callback != null){
                        callback.refreshSelf();
                    }
                }
                return true;
                }
        });
    }

    public void setActivated(View view,boolean small,boolean isActive){
        if (view != null && activatedDrawable != null) {
            // Captured once from the first view passed in and reused on every later call.
            if (defaultBackground == null) {
                defaultBackground = view.getBackground();
            }
            Drawable background;
            // Small and active shows the pressed state of the default background; small and
            // inactive shows activatedDrawable; not small restores the default. setState changes
            // the stored default drawable itself.
            if (small) {
                if (isActive) {
                    defaultBackground.setState(new int[]{android.R.attr.state_pressed});
                    background = defaultBackground.getCurrent();
                } else {
                    background = activatedDrawable;
                }
            } else {
                background = defaultBackground;
            }
            view.setBackground(background);
        }
    }

    public void setPreferencePadding(int paddingStart, int paddingEnd){
        // Takes effect on the next adjustPaddings call. Values of 0 or less switch the override
        // off there.
        paddingStartOverride = paddingStart;
        paddingEndOverride = paddingEnd;
    }
}
