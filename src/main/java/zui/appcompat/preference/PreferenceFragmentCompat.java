/*
 * Adds an elastic over-pull effect to the preference list. An item-touch listener reads touches
 * without consuming them, and vertical drags that begin with the list at its top or bottom build
 * up a signed pullOffset that shifts the list by a third of that value. On release or cancel, an
 * ObjectAnimator drives headerHeight back to zero through headerHeightProperty, whose setter
 * copies each frame into pullOffset and reapplies the translation. Pull limit and return duration
 * are read from resources in onViewCreated, where the listener is also attached. The fragment also
 * picks which dialog to show for edit-text, list and multi-select preferences.
 */
package zui.appcompat.preference;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.IntProperty;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreferenceDialogFragmentCompat;
import androidx.preference.MultiSelectListPreferenceDialogFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import zui.platform.R;

public class PreferenceFragmentCompat extends androidx.preference.PreferenceFragmentCompat {

    /**
     * Assigned from getListView() in onViewCreated and null until then; every pull helper
     * dereferences it.
     */
    private RecyclerView listView;
    /** Y坐标移动 */
    private int lastTouchY;
    /**
     * Raw position of the last ACTION_DOWN; MOVE compares the whole drag from here to decide
     * whether the gesture is vertical.
     */
    private int downTouchX;
    private int downTouchY;

    /**
     * The current or last return animation, kept so that a new touch or a new release can cancel
     * it first.
     */
    private ObjectAnimator returnAnimator;
    /**
     * Value animated by returnAnimator; during a return it mirrors pullOffset, starting at the
     * offset left by the drag and ending at 0.
     */
    private int headerHeight = 0;
    private int activePointer = -1;

    /**
     * Exposes headerHeight as an int property so ObjectAnimator can drive it; this setter is the
     * only path by which the return animation changes pullOffset.
     */
    private static Property<PreferenceFragmentCompat, Integer> headerHeightProperty = new IntProperty<PreferenceFragmentCompat>("HeaderHeight") {
        @Override
        public Integer get(PreferenceFragmentCompat view) {
            return view.headerHeight;
        }

        @Override
        public void setValue(PreferenceFragmentCompat view, int value) {
            int offset = value - view.headerHeight;
            view.headerHeight = value;
            // Writing pullOffset directly and passing checked as false skips direction and
            // clamping logic, so each frame sets the translation to value/3, and reaching 0 resets
            // the direction.
            view.pullOffset = view.headerHeight;
            view.applyPullOffset(offset, false);
        }
    };

    private boolean pullAnimEnabled = true;
    // 最大拉伸距离
    private int maxPullDistance = 150;
    // 拉伸动画时间
    private int animDuration = 300;
    // 拉伸间隔
    private final int pullStep = 40;
    private final int pullMinDistance = 12;
    // 拉动最大距离除数
    private final int pullDistanceDivisor = 50;
    private final int flingDuration = 5000;

    // 拉伸方向: -1 无, 0 顶部, 1 底部, 2 顶部和底部
    private int pullDirection = -1;
    /**
     * Signed pull in pixels: positive when dragged down from the top, negative when dragged up
     * from the bottom, kept within plus or minus maxPullDistance; the list moves by pullOffset/3,
     * so 150 moves it 50.
     */
    private int pullOffset;
    // 锁定时只有方向为 2 才移动列表
    private boolean pullLocked = false;

    /**
     * Only observes: onInterceptTouchEvent always returns false, so the RecyclerView still scrolls
     * and handles clicks while the pull is tracked alongside.
     */
    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Raw screen coordinates keep the list's own translation from feeding back into the
            // measured deltas.
            int x = (int) e.getRawX();
            int y = (int) e.getRawY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A finger landing mid-return stops the animation; because the setter kept
                    // pullOffset current, the new drag continues from where the list visibly is.
                    if (returnAnimator != null) {
                        returnAnimator.cancel();
                    }
                    downTouchX = x;
                    downTouchY = y;
                    lastTouchY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    x = (int) e.getRawX();
                    y = (int) e.getRawY();
                    // The per-event delta drives the pull, while the test below uses the whole
                    // drag from the down point; for example 30 down and 10 sideways counts as
                    // vertical.
                    final int offsetY = y - lastTouchY;
                    lastTouchY = y;

                    if (isPullAnimEnabled()) {
                        final int moveDy = y - downTouchY;
                        final int moveDx = x - downTouchX;
                        final int moveOffsetY = Math.abs(moveDy);
                        final int moveOffsetX = Math.abs(moveDx);
                        // Horizontal or exactly diagonal gestures add nothing, but lastTouchY has
                        // already advanced, so their movement is not replayed later.
                        if (moveOffsetY > moveOffsetX) {
                            applyPullOffset(offsetY,true);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (isPullAnimEnabled()) {
                        startReturnAnimation();
                    }
                    lastTouchY = 0;
                    downTouchX = 0;
                    downTouchY = 0;
                    activePointer = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (isPullAnimEnabled()) {
                        startReturnAnimation();
                    }
                    activePointer = -1;
                    break;
                default:
                    break;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    };

    /**
     * headerHeight is synced to pullOffset first so the animation starts from the current pull;
     * the listener resets the direction once the list rests at 0.
     */
    private void prepareReturnAnimation() {
        headerHeight = pullOffset;
        ObjectAnimator animator = ObjectAnimator.ofInt(PreferenceFragmentCompat.this, headerHeightProperty, headerHeight, 0);
        animator.setDuration(animDuration);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(animatorListener);
        returnAnimator = animator;
    }

    /**
     * With checked true, the delta is first folded into pullOffset by updatePullOffset, and a
     * false result leaves the translation unchanged. Integer division means offsets from -2 to 2
     * translate by 0.
     */
    private void applyPullOffset(int calculation, boolean checked) {

        if (checked && !updatePullOffset(calculation)) {
            return;
        }

        if (pullLocked && pullDirection != 2) {
            return;
        }

        listView.setTranslationY(pullOffset/3);

        // Clearing the direction at rest makes the next drag choose top or bottom afresh.
        if (pullOffset == 0) {
            resetPullDirection();
        }

    }

    /**
     * Returns false when no direction applies, the delta is 0, or the pull already sits at its
     * limit in the drag's direction; otherwise adds the delta to pullOffset, clamps it, and
     * returns true.
     */
    private boolean updatePullOffset(int calculation) {
        updatePullDirection(calculation);
        final boolean pageUp = pullDirection == 0;
        final boolean pageDown = pullDirection == 1;
        final boolean pullBoth = pullDirection == 2;

        if (pullDirection == -1) {
            return false;
        }

        if (calculation == 0) {
            return false;
        }

        if (pageUp && pullOffset >= maxPullDistance && calculation > 0) {
            return false;
        }

        if (pageDown && pullOffset <= -maxPullDistance && calculation < 0) {
            return false;
        }

        // Damping divisor. With integer division any |pullOffset| below 2000 gives 1, for example
        // 150/40 = 3, 3/50 = 0, plus 1 = 1, so the full delta applies within the default limit.
        int step = Math.abs(pullOffset)/pullStep/pullDistanceDivisor+1;

        // A top pull stays in [0, maxPullDistance]; moving back up shrinks it without damping, and
        // overshooting 0 is clamped, so one gesture never crosses into a bottom pull.
        if (pageUp && pullOffset >= 0) {
            if (calculation > 0) {
                pullOffset += calculation/step;
            } else {
                pullOffset += calculation;
            }

            if (pullOffset > maxPullDistance) {
                pullOffset = maxPullDistance;
            } else if (pullOffset < 0) {
                pullOffset = 0;
            }
        }

        // Bottom pulls and the all-items-fit case share the negative range [-maxPullDistance, 0],
        // mirroring the top branch with signs reversed.
        if (pageDown || pullBoth) {
            if (calculation < 0) {
                pullOffset += calculation/step;
            } else {
                pullOffset += calculation;
            }

            if (pullOffset < -maxPullDistance) {
                pullOffset = -maxPullDistance;
            } else if (pullOffset > 0) {
                pullOffset = 0;
            }
        }

        return true;
    }

    /**
     * Changes the direction only while pullOffset is 0, so an active pull keeps its direction
     * until it returns to rest. Downward movement at the top picks 0. Upward movement at the
     * bottom picks 1, or 2 when the list is also at the top.
     */
    private void updatePullDirection(int calculation) {
        if (calculation > 0 && isListAtTop() && pullOffset == 0) {
            pullDirection = 0;
        }

        if (calculation < 0 && isListAtBottom() && pullOffset == 0 && !isListAtTop()) {
            pullDirection = 1;
        }
        if (calculation < 0 && pullOffset == 0 && isListAtBottom() && isListAtTop()) {
            pullDirection = 2;
        }
    }

    /**
     * True when the visible children reach the last adapter item and the last child's bottom lies
     * within the bottom padding; an empty list gives false.
     */
    private boolean isListAtBottom() {
        final View topChild = listView.getChildAt(0);
        final View bottomChild = listView.getChildAt(listView.getChildCount() - 1);

        return bottomChild != null && (listView.getChildAdapterPosition(topChild) + listView.getChildCount()) == listView.getAdapter().getItemCount()
                && bottomChild.getBottom() <= (listView.getHeight() - listView.getPaddingBottom());
    }

    private boolean isPullAnimEnabled() {
        return pullAnimEnabled;
    }

    /**
     * True when the first visible child is adapter item 0 and its top is not above the top
     * padding; an empty list gives false.
     */
    private boolean isListAtTop() {
        View view = listView.getChildAt(0);
        return view != null && listView.getChildAdapterPosition(view) == 0 && view.getTop() >= listView.getPaddingTop();
    }

    /**
     * Cancelling also ends the animation, so the direction is reset here only if the list actually
     * came to rest at 0.
     */
    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {
            if (pullOffset == 0) {
                resetPullDirection();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}
    };

    private void resetPullDirection() {
        this.pullDirection = -1;
    }

    /**
     * Does nothing when the list is already at rest; otherwise replaces any running return
     * animation with a new one from the current offset.
     */
    private void startReturnAnimation() {
        if (pullOffset != 0) {
            if (returnAnimator != null) {
                returnAnimator.cancel();
            }
            prepareReturnAnimation();
            runReturnAnimator();
        }
    }

    private void runReturnAnimator() {
        if (returnAnimator != null) {
            returnAnimator.start();
        }
    }

    /**
     * Empty, so no preferences are inflated unless a subclass overrides this.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * Offers the dialog first to the callback fragment, then to the activity; if neither handles
     * it, builds one by type. The edit-text dialog is this package's
     * EditTextPreferenceDialogFragmentCompat, and the list dialogs are androidx's.
     */
    public void onDisplayPreferenceDialog(androidx.preference.Preference preference) {
        // Let the callback fragment or the activity show the dialog first
        boolean handled = false;
        if (getCallbackFragment() instanceof PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback) {
            handled = ((PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback) getCallbackFragment())
                    .onPreferenceDisplayDialog(this, preference);
        }
        if (!handled && getActivity() instanceof PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback) {
            handled = ((PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback) getActivity())
                    .onPreferenceDisplayDialog(this, preference);
        }

        if (handled) {
            return;
        }

        // Check if the dialog is already showing
        if (getFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null) {
            // Finding a fragment with the fixed dialog tag keeps a second dialog from stacking on
            // one already shown.
            return;
        }

        final DialogFragment f;
        if (preference instanceof androidx.preference.EditTextPreference) {
            f = EditTextPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof androidx.preference.ListPreference) {
            f = ListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else if (preference instanceof androidx.preference.MultiSelectListPreference) {
            f = MultiSelectListPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        } else {
            // Any other preference type throws IllegalArgumentException.
            throw new IllegalArgumentException("Tried to display dialog for unknown "
                    + "preference type. Did you forget to override onDisplayPreferenceDialog()?");
        }
        // The target fragment lets the dialog reach back to this fragment for the preference named
        // by the key.
        f.setTargetFragment(this, 0);
        f.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // These resource values replace the field defaults of 150 and 300; getActivity() must be
        // non-null here.
        Activity activity = getActivity();
        Resources res = activity.getResources();
        maxPullDistance = res.getDimensionPixelSize(R.dimen.listview_x_pull_max_distance);
        animDuration = res.getInteger(R.integer.config_list_header_anim_time);

        listView = getListView();
        if (listView != null) {
            listView.addOnItemTouchListener(touchListener);
        }
    }

    /**
     * Turning this off stops new pulls and return animations from starting, but it does not reset
     * an offset already applied.
     */
    public void setPullAnimEnabled(boolean pullAnimEnabled) {
        this.pullAnimEnabled = pullAnimEnabled;
    }

}
