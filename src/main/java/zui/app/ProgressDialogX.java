/*
 * Shows a progress dialog whose layout, spinner or horizontal bar, is chosen in onCreate from the
 * progress style and a styled attribute. Until onCreate has found the progress bar and message
 * view, the setters only store values in fields. onCreate then applies them, and from then on the
 * same setters and getters talk to the views directly. The style therefore has to be set before
 * the dialog is first created.
 */
package zui.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import zui.platform.R;

/**
 * 增加水平进度条 
 */
public class ProgressDialogX extends BaseMessageDialog {

    public static final int STYLE_HORIZONTAL = 1;
    public static final int STYLE_SPINNER = 0;
    /**
     * The context passed to the constructor, used in onCreate to read the layout attributes.
     */
    private Context context;
    private TextView messageView;
    private CharSequence message;
    private int messageColor;
    private ProgressBar progressBar;
    private int progress;
    private int max;
    /**
     * Increments requested before the bar exists, summed so that onCreate can apply them in one
     * step.
     */
    private int pendingIncrement;
    /**
     * switch between {@link #STYLE_HORIZONTAL} and {@link #STYLE_SPINNER}.
     * defaults to {@link #STYLE_SPINNER}
     */
    private int progressStyle = STYLE_SPINNER;

    /**
     * Starts at -1 and is reset to 0 by setMessage(CharSequence), so only a positive value means a
     * resource message is waiting to be shown.
     */
    private int messageResId = -1;

    /**
     * Whether this dialog has been started.
     */
    private boolean started;

    public ProgressDialogX(Context context) {
        this(context, 0);
    }

    public ProgressDialogX(Context context, int theme) {
        this(context, theme, true);
    }

    ProgressDialogX(Context context, int theme, boolean createThemeContextWrapper) {
        super(context, theme, R.attr.progressDialogXTheme,
                R.style.Theme_Zui_ProgressDialogX, createThemeContextWrapper);
        this.context = context;
    }

    public int getMax() {
        if (progressBar != null) {
            return progressBar.getMax();
        }
        return max;
    }

    public int getProgress() {
        if (progressBar != null) {
            return progressBar.getProgress();
        }
        return progress;
    }

    public void incrementProgressBy(int diff) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(diff);
        } else {
            pendingIncrement += diff;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout ids come from the progressDialogX style, falling back to the built-in layouts
        // when the theme leaves them unset.
        final TypedArray array = context.obtainStyledAttributes(null,
                R.styleable.progressDialogX, R.attr.progressDialogXStyle, 0);
        int layoutResId;
        if (progressStyle == STYLE_HORIZONTAL) {
            layoutResId = array.getResourceId(R.styleable.progressDialogX_horizontalProgressLayoutX,
                    R.layout.progress_dialog_x_horizontal);
        } else {
            layoutResId = array.getResourceId(R.styleable.progressDialogX_progressLayoutX,
                    R.layout.progress_dialog_x);
        }
        Log.d("ProgressDialogX", "onCreate:mProgressBarStyle=" + progressStyle + " layoutId=" + Integer.toHexString(layoutResId));
        setContentView(layoutResId);
        array.recycle();
        messageView = (TextView) findViewById(R.id.message);
        // Zero means no color was set, so the layout's own text color stays.
        if (messageColor != 0) {
            messageView.setTextColor(messageColor);
        }
        if (messageResId > 0) {
            setMessage(messageResId);
        } else {
            setMessage(message);
        }

        progressBar = (ProgressBar) findViewById(R.id.progress);

        // Max is applied before progress so that a stored progress above the bar's initial maximum
        // is not clamped; only positive stored values are applied, so setProgress(10) and
        // incrementProgressBy(5) before showing give a bar at 15.
        if (max > 0) {
            setMax(max);
        }
        if (progress > 0) {
            progressBar.setProgress(progress);
        }
        if (pendingIncrement > 0) {
            // progressBar is set by now, so this call goes straight to the bar instead of adding
            // to the pending sum again.
            incrementProgressBy(pendingIncrement);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
        } else {
            this.max = max;
        }
    }

    /**
     * Clears any text message so that onCreate shows this resource; an id of zero or below is
     * stored but never shown.
     */
    public void setMessage(int messageId) {
        messageResId = messageId;
        message = null;
        if (messageView != null && messageId > 0) {
            messageView.setText(messageId);
        }
    }

    @Override
    public void setMessage(CharSequence message) {
        messageResId = 0;
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setMessageColor(int messageColor) {
        this.messageColor = messageColor;

        if (messageView != null) {
            messageView.setTextColor(messageColor);
        }
    }

    public void setProgress(int value) {
        // Before onCreate, the value is only stored and reaches the bar in onCreate.
        if (progressBar != null) {
            progressBar.setProgress(value);
        } else {
            progress = value;
        }
    }

    /**
     * Read only in onCreate, so a change after the dialog is created does not swap the layout.
     */
    public void setProgressStyle(int progressStyle) {
        this.progressStyle = progressStyle;
    }
}
