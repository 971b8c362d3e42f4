/*
 * Maps animation progress t through one of three quadratic curves, chosen once at construction.
 */
package zui.view.animation;

import android.view.animation.Interpolator;

/**
 * Quadratic easing: mode 0 eases in (t²), 1 eases out, 2 eases in and out.
 */
public class QuadInterpolator implements Interpolator {
    public static final byte EASE_IN = 0;
    public static final byte EASE_OUT = 1;
    public static final byte EASE_IN_OUT = 2;

    private final byte mode;

    public QuadInterpolator(byte mode) {
        this.mode = mode;
    }

    @Override
    public float getInterpolation(float t) {
        switch (mode) {
            case EASE_OUT:
                return -t * (t - 2);
            case EASE_IN_OUT:
                // The two halves meet at t = 0.5: 2 × 0.25 = 0.5 and −0.5 + 2 − 1 = 0.5. At t = 1
                // the second half gives −2 + 4 − 1 = 1.
                return t < 0.5f ? 2 * t * t : -2 * t * t + 4 * t - 1;
            // Any mode other than 1 or 2, including 0, uses ease-in.
            default:
                return t * t;
        }
    }
}
