/*
 * Draws a TextView through a warpable bitmap mesh, so its text can unfold in a wave or swing in
 * around its right edge. startMeshAnimation snapshots the view into cacheBitmap and lays a 20 by
 * 30 cell grid over it in initMesh. It then runs a 0 to 1 ValueAnimator whose listener recomputes
 * meshPoints from originPoints and invalidates, and onDraw renders the bitmap through that grid.
 * The snapshot stays in use after the animation ends, until cancelMeshAnimation destroys it and
 * onDraw returns to normal TextView drawing.
 */
package zui.widget;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import zui.view.animation.QuadInterpolator;

public class AnimTextView extends android.widget.TextView {

    public static enum AnimationType {
        TWEAK, ROTATE;
    }

    private static final Interpolator quadInterpolator = new QuadInterpolator((byte) 0);

    private Bitmap cacheBitmap;

    private boolean cacheReady = false;

    private float waveFront;
    private float waveWidth;
    private float pivotX;
    private float pivotY;

    /**
     * Interleaved x,y pairs for the 21 by 31 grid vertices, 1302 floats in all; meshPoints is
     * rewritten each frame, while originPoints keeps the undistorted grid that both mesh functions
     * read from.
     */
    private final float[] meshPoints = new float[(20 + 1) * 2 * (30 + 1)];
    private final float[] originPoints = new float[(20 + 1) * 2 * (30 + 1)];

    private float viewWidth;
    private float viewHeight;

    /**
     * Copied into waveWidth only when initializeAnimation runs, so a change made after the cache
     * is built takes effect only once the cache is rebuilt.
     */
    private float rotateAreaWidth = 0.3f;

    private long duration = 700;
    private long startDelay = 0;
    private TimeInterpolator interpolator = new LinearInterpolator();
    private ValueAnimator animator;

    public AnimTextView(Context context) {
        super(context, null);
    }

    public AnimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private ValueAnimator.AnimatorUpdateListener tweakListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (Float) animation.getAnimatedValue();
            applyTweakMesh(value);
            invalidate();
        }
    };

    private void applyRotateMesh(float ratio) {
        final float[] oPt = originPoints;
        final float[] ptr = meshPoints;
        // Displacement stays zero for fractions up to 1 and grows only when the interpolator
        // overshoots; for a value of 1.2, distDelta is 0.2 * -50 = -10 pixels.
        final float distDelta = (ratio < 1 ? 0 : (ratio - 1)) * -50;

        for (int i = 0, len = oPt.length; i < len; i += 2) {
            final float x = oPt[i + 0];
            final float y = oPt[i + 1];
            final float relativeY = pivotY - y;
            final float relativeX = viewWidth - x;
            final float relativeXRatio = relativeX / viewWidth;
            final float yRatio = Math.abs(relativeY) / pivotY;
            final float easedRatio = quadInterpolator.getInterpolation(yRatio);
            final float attacedRatio = 1 - easedRatio;

            // Only x moves, scaled by the square of relativeXRatio (1 at the left edge, 0 at the
            // right) and by the inverted eased row weight, so the right-edge pivot stays fixed; y
            // entries are left as they already are in meshPoints.
            final float disX = relativeXRatio * distDelta * relativeXRatio * attacedRatio;
            ptr[i + 0] = x + disX;
        }
    }

    private ValueAnimator.AnimatorUpdateListener rotateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float value = (Float) animation.getAnimatedValue();
            // Rotation runs from 70 degrees at 0 to 0 at 1, around the pivot that
            // startMeshAnimation places at the right edge.
            setRotationY(70 * (1 - value));
            applyRotateMesh(value);
            invalidate();
        }
    };

    private static void setMeshPoint(float[] ptr, int position, float x, float y) {
        ptr[position * 2] = x;
        ptr[position * 2 + 1] = y;
    }

    /**
     * 
     * @return whether the cached bitmap is ready for drawing
     */
    @SuppressWarnings("deprecation")
    private boolean buildBitmapCache() {

        this.cacheBitmap = null;

        buildDrawingCache();
        cacheBitmap = getDrawingCache();

        // When no cache was produced, the view is measured unconstrained and laid out at its
        // current top-left with that size, and the build is tried once more.
        if (cacheBitmap == null) {
            measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            layout(getLeft(), getTop(), getLeft() + getMeasuredWidth(), getTop() + getMeasuredHeight());

            buildDrawingCache();
            cacheBitmap = getDrawingCache();
        }

        if (cacheBitmap == null || cacheBitmap.isRecycled()) {
            cacheReady = false;
        } else {
            cacheReady = true;
        }

        invalidate();

        return cacheReady;
    }

    @SuppressWarnings("deprecation")
    private void destroyBitmapCache() {
        cacheReady = false;

        destroyDrawingCache();

        cacheBitmap = null;

        invalidate();
    }

    private void applyTweakMesh(float ratio) {

        final float[] oPt = originPoints;
        final float[] ptr = meshPoints;
        // wPos sweeps from 0 to width + waveWidth. With width 100 and rotateAreaWidth 0.3,
        // waveWidth is 30 and waveFront is 130; at 0.5, wPos is 65, so vertices right of 65 are
        // flattened onto pivotY, those left of 35 are back at their origin, and the rest blend.
        final float wPos = waveFront * ratio;

        for (int i = 0, len = originPoints.length; i < len; i += 2) {
            final float x = oPt[i + 0];
            final float y = oPt[i + 1];

            if (x > wPos) {
                ptr[i + 0] = x;
                ptr[i + 1] = pivotY;

                continue;
            } else if (x < wPos - waveWidth) {
                ptr[i + 0] = x;
                ptr[i + 1] = y;

                continue;
            }

            final float relativeX = wPos - x;
            final float relativeY = y - pivotY;
            final float amp = relativeY;

            // The angle runs from 0 at the wave front to pi/2 at its trailing edge. At the front a
            // vertex sits on pivotY and is shifted sideways by 0.35 of its distance from pivotY;
            // at the back it is fully restored.
            final double radian = (relativeX / waveWidth) * ((float) Math.PI / 2);

            ptr[i + 0] = x - (float) Math.cos(radian) * amp * 0.35f;
            ptr[i + 1] = pivotY + relativeY * (float) Math.sin(radian);
        }

    }

    private void initMesh() {
        int index = 0;
        final int colCount = 20;
        final int rowCount = 30;
        final float width = cacheBitmap.getWidth();
        final float height = cacheBitmap.getHeight();

        // Vertices are stored row by row, so a vertex index is row * 21 + column; with a 200 pixel
        // wide bitmap, columns fall every 10 pixels.
        for (int i = 0; i <= rowCount; i++) {
            final float dy = i * height / rowCount;

            for (int j = 0; j <= colCount; j++) {
                final float dx = j * width / colCount;
                setMeshPoint(meshPoints, index, dx, dy);
                setMeshPoint(originPoints, index, dx, dy);
                index++;
            }
        }

        initializeAnimation(width, height);
    }

    /**
     * Also clears the rotation that ROTATE mode sets, so the view returns to ordinary flat
     * drawing.
     */
    public void cancelMeshAnimation() {
        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }
        animator = null;
        setRotationY(0);

        destroyBitmapCache();
    }

    public void initializeAnimation(float width, float height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.waveWidth = rotateAreaWidth * width;
        this.waveFront = waveWidth + width;

        this.pivotX = width * 0.5f;
        this.pivotY = height * 0.5f;
    }

    public boolean isDrawCahe() {
        return cacheReady;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The 20 and 30 are cell counts and must match the grid initMesh built; a recycled bitmap
        // also switches mesh drawing off.
        if (cacheReady && !cacheBitmap.isRecycled()) {
            canvas.drawBitmapMesh(cacheBitmap, 20, 30, meshPoints, 0, null, 0, null);
        } else {
            cacheReady = false;
            super.onDraw(canvas);
        }
    }

    public void setDuration(long duration) {
        if (duration < 0) {
            throw new IllegalArgumentException("Animators cannot have negative duration: " + duration);
        }
        this.duration = duration;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator == null ? new LinearInterpolator() : interpolator;
    }

    public void setRotateAreaWidth(float ratio) {
        this.rotateAreaWidth = ratio < 0 ? 0.3f : ratio;
    }

    public void setStartDelay(long delay) {
        startDelay = delay;
    }

    public void startMeshAnimation(AnimationType type) {

        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }

        // The snapshot and grid are built only when no cache is ready, so a restart reuses them;
        // if no cache can be made, the call returns without animating.
        if (!isDrawCahe()) {
            if (!buildBitmapCache()) {
                // no drawing cache available
                return;
            }

            initMesh();
        }

        animator = ValueAnimator.ofFloat(0, 1);

        animator.setDuration(duration);
        animator.setInterpolator(interpolator);

        if (startDelay > 0) {
            animator.setStartDelay(startDelay);
        }

        switch (type) {
        case TWEAK:
            // TWEAK keeps the view pivot at the center, while ROTATE moves it to the right edge so
            // the rotationY swing hinges there.
            setPivotX(pivotX);
            setPivotY(pivotY);
            animator.addUpdateListener(tweakListener);
            break;
        case ROTATE:
            setPivotX(viewWidth);
            setPivotY(pivotY);
            animator.addUpdateListener(rotateListener);
            break;
        }

        animator.start();
    }
}
