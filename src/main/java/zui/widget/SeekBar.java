/*
 * Wraps the platform seek bar to add vibration: on touch down while enabled, and while pressed
 * whenever progress reaches min, max or a caller-given point. The bar registers itself as the
 * platform change listener during construction and keeps the caller's listener in its own field,
 * so setOnSeekBarChangeListener replaces only the caller's listener and every callback is
 * forwarded after the vibration check. When the CommonUtils product-style check passes it also
 * uses a different thumb drawable.
 */
package zui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import zui.platform.R;
import zui.util.CommonUtils;
import zui.util.VibrationHelper;

public class SeekBar extends android.widget.SeekBar implements android.widget.SeekBar.OnSeekBarChangeListener {

    private OnSeekBarChangeListener userSeekBarChangeListener;

    private VibrationHelper vibrationHelper;
    private int[] customizedVibPoints;

    public SeekBar(Context context) {
        super(context);
        initialize(context);
    }

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public SeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    public SeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    /**
     * Does nothing while no helper has been created; the vibration arguments are passed through
     * unchanged.
     */
    private void vibrate() {
        if (vibrationHelper != null) {
            vibrationHelper.startVibrationOrFail(2,
                    31, 31, 11, 11, 70, 70, -1, true);
        }
    }

    private void initialize(Context context) {
        if (CommonUtils.isLegionStyleProduct()) {
            setThumb(context.getDrawable(R.drawable.scrubber_control_zui_anim_legion));
        }
        vibrationHelper = new VibrationHelper(context);
        // Calls super directly because the override below only stores the caller's listener; going
        // through it would leave the platform without this bar as its listener.
        super.setOnSeekBarChangeListener(this);
    }

    /**
     * Progress set in code while the bar is not pressed never vibrates.
     */
    private void vibrateIfPressed() {
        if (isPressed()) {
            vibrate();
        }
    }

    @Override
    public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
        // Min and max always vibrate, so listing them among the custom points changes nothing; the
        // scan stops at the first match so one change vibrates at most once.
        if (progress == getMin() || progress == getMax()) {
            vibrateIfPressed();
        } else if (customizedVibPoints != null && customizedVibPoints.length > 0) {
            for (int i = 0; i < customizedVibPoints.length; i++) {
                if (customizedVibPoints[i] == progress) {
                    vibrateIfPressed();
                    break;
                }
            }
        }

        if (userSeekBarChangeListener != null) {
            userSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
        if (userSeekBarChangeListener != null) {
            userSeekBarChangeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
        if (userSeekBarChangeListener != null) {
            userSeekBarChangeListener.onStopTrackingTouch(seekBar);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Other actions such as move or up, and all events on a disabled bar, go straight to the
        // platform handling without vibration.
        if (isEnabled() && (event.getAction() == MotionEvent.ACTION_DOWN)) {
            // only vibrate if it is enabled
            vibrate();
        }
        return super.onTouchEvent(event);
    }

    /**
     * Set customized vibration points for the seekbar
     *
     * The vibration is always triggered on touch down and, while pressed, when progress
     * equals min/max. Use this function to add additional points where the vibration should
     * also be triggered while pressed.
     *
     * @param vibPoints a int array containing the progress value of the seekbar in which a
     *                 vibration is requested
     */
    public void setCustomizedVibPoint(int[] vibPoints){
        // The array is stored as given, not copied; null or empty means only min and max vibrate
        // while pressed.
        this.customizedVibPoints = vibPoints;
    }


    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.userSeekBarChangeListener = listener;
    }
}
