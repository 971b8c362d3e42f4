/*
 * A preference fragment that adds an elastic pull effect to its list and picks dialog fragments
 * for dialog preferences. A touch listener on the RecyclerView watches raw touch positions but
 * never consumes events. Mainly vertical moves at either end of the list feed consumeScroll, which
 * grows a damped offset capped by maxPullDistance, and applyOffset then translates the list by a
 * third of that offset. On finger up or cancel, an ObjectAnimator drives headerHeightProperty from
 * the current offset back to zero, and each animated step reapplies the translation. pullState
 * records which end a pull started from and is cleared when the offset returns to zero or the
 * animation ends.
 */
package zui.appcompat.preference;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.IntProperty;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.preference.ListPreferenceDialogFragment;
import androidx.preference.MultiSelectListPreferenceDialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import zui.platform.R;

public class PreferenceFragment extends androidx.preference.PreferenceFragment {
    
    /**
     * setValue writes the animated value to both headerHeight and headerOffset, then reapplies the
     * translation with hasConsume false, so the list follows the animator without going through
     * consumeScroll.
     */
    private static Property<PreferenceFragment, Integer> headerHeightProperty = new IntProperty<PreferenceFragment>(
            "HeaderHeight") {
        @Override
        public Integer get(PreferenceFragment object) {
            return object.headerHeight;
        }

        @Override
        public void setValue(PreferenceFragment object, int value) {
            int offset = value - object.headerHeight;
            object.headerHeight = value;
            object.headerOffset = value;
            object.applyOffset(offset, false);
        }
    };

    private RecyclerView recyclerView;
    private int activePointer = -1;
    private int headerOffset;
    private int headerHeight;
    private int lastTouchY;
    private int touchStartX;
    private int touchStartY;
    private ObjectAnimator headerAnimator;
    private boolean pullAnimEnabled = true;
    /**
     * These defaults are replaced in onViewCreated by resource values.
     */
    private int maxPullDistance = 150;
    private int animDuration = 300;
    /**
     * Damping level is |headerOffset| / 40 / 50 + 1 with integer division. Example: an offset of
     * 150 gives 150/40 = 3, then 3/50 = 0, so the level is 1. The level reaches 2 only once
     * |offset| is at least 2000.
     */
    private final int dampingDivisor = 40;
    private final int touchSlop = 12;
    private final int dampingFactor = 50;
    private final int idleTimeout = 5000;
    // -1: none, 0: pulling down at the top, 1: pulling up at the bottom, 2: pulling up while the list is at both ends
    private int pullState = -1;
    private boolean isLocked = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * Shows the dialog fragment matching the preference type unless a callback handles it.
     *
     * @param preference The Preference object requesting the dialog.
     */
    @Override
    public void onDisplayPreferenceDialog(androidx.preference.Preference preference) {
        // Try the callback first
        boolean handled = false;
        // The callback fragment is asked before the activity, and the first one that returns true
        // stops dialog creation.
        if (getCallbackFragment() instanceof OnPreferenceDisplayDialogCallback) {
            handled = ((OnPreferenceDisplayDialogCallback) getCallbackFragment())
                    .onPreferenceDisplayDialog(this, preference);
        }
        if (!handled && getActivity() instanceof OnPreferenceDisplayDialogCallback) {
            handled = ((OnPreferenceDisplayDialogCallback) getActivity())
                    .onPreferenceDisplayDialog(this, preference);
        }
        if (handled) {
            return;
        }

        // A dialog already shown under the shared tag blocks a second one.
        if (getFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null) {
            return;
        }


        DialogFragment f = null;

        // EditTextPreference uses this package's dialog fragment, while the list types use the
        // library's. Any other type throws IllegalArgumentException.
        if (preference instanceof androidx.preference.EditTextPreference) {
            f = EditTextPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof androidx.preference.ListPreference) {
            f = ListPreferenceDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof androidx.preference.MultiSelectListPreference) {
            f = MultiSelectListPreferenceDialogFragment.newInstance(preference.getKey());
        } else {
            throw new IllegalArgumentException("Tried to display dialog for unknown " +
                    "preference type. Did you forget to override onDisplayPreferenceDialog()?");
        }

        // The target fragment lets the dialog reach this fragment and, through it, look up the
        // preference by key.
        f.setTargetFragment(this, 0);
        f.show(getFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Resources res = getActivity().getResources();
        // The pull limit and animation time come from resources and replace the field defaults.
        maxPullDistance = res.getDimensionPixelSize(R.dimen.listview_x_pull_max_distance);
        animDuration = res.getInteger(R.integer.config_list_header_anim_time);
        recyclerView = getListView();
        if (recyclerView != null) {
            // The pull code is reached only through this listener and the animator it starts, so
            // it runs only when a list exists.
            recyclerView.addOnItemTouchListener(touchListener);
        }
    }


    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Raw screen coordinates are used because the list itself is translated during a pull.
            // Positions measured relative to the view would shift with that translation and feed
            // back into the offset.
            final int x = (int) e.getRawX();
            final int y = (int) e.getRawY();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch stops any running return animation. The offset stays at the
                    // animated value, so the pull can continue from there.
                    if (headerAnimator != null) {
                        headerAnimator.cancel();
                    }
                    touchStartX = x;
                    touchStartY = y;
                    lastTouchY = y;
                    break;
                // Release animates any offset back to zero and then clears the tracked
                // coordinates; ACTION_DOWN sets them again.
                case MotionEvent.ACTION_UP:
                    if (isPullEnabled()) {
                        releaseHeader();
                    }
                    lastTouchY = 0;
                    touchStartX = 0;
                    touchStartY = 0;
                    activePointer = -1;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (isPullEnabled()) {
                        releaseHeader();
                    }
                    activePointer = -1;
                    break;
                case MotionEvent.ACTION_MOVE:

                    final int moveY = (int) e.getRawY();
                    // dy is the step since the previous move and drives the offset. The totals
                    // from the touch start only decide whether the gesture is mainly vertical.
                    // Example: start (100,500), now (110,540) gives |40| > |10|, so the step is
                    // applied.
                    final int dy = moveY - lastTouchY;
                    lastTouchY = moveY;

                    if (isPullEnabled()) {
                        int pdy = moveY - touchStartY;
                        int pdx = x - touchStartX;
                        if (Math.abs(pdy) > Math.abs(pdx)) {
                            applyOffset(dy, true);
                        }
                    }

                    // Always returns false, so the RecyclerView keeps handling scrolling itself.
                    return false;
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
     * A state is chosen only while the offset is zero. A downward step at the top gives 0. An
     * upward step at the bottom of a list not at its top gives 1. An upward step when the list is
     * at both ends gives 2. Otherwise the previous state is kept.
     */
    private void updatePullState(int dy) {
        if (dy > 0 && isAtTop() && headerOffset == 0) {
            pullState = 0;
        }
        if (dy < 0 && isAtBottom() && headerOffset == 0 && !isAtTop()) {
            pullState = 1;
        }
        if (dy < 0 && headerOffset == 0 && isAtBottom() && isAtTop()) {
            pullState = 2;
        }
    }

    /**
     * With hasConsume true, the touch step must first be accepted by consumeScroll. The
     * translation is a third of the offset with integer division: 150 moves the list 50 px, and
     * -100 moves it -33 px.
     */
    private void applyOffset(int dy, boolean hasConsume) {
        if (hasConsume && !consumeScroll(dy)) {
            return;
        }

        if (isLocked && (pullState != 2)) {
            return;
        }

        int offset = headerOffset / 3;
        recyclerView.setTranslationY(offset);
        // Back at zero the pull is over, so the next pull may start from either end.
        if (headerOffset == 0) {
            resetPullState();
        }
    }

    private boolean consumeScroll(int dy) {
        updatePullState(dy);

        boolean isPullStateAtTop = pullState == 0;
        boolean isPullStateAtBottom = pullState == 1;
        boolean isPullStateFull = pullState == 2;

        // With no pull state, or a zero step, nothing is consumed and the list is left where it
        // is.
        if ((pullState != -1) && (dy != 0)) {

            // At the limit, further outward steps are rejected, while inward steps still pass.
            if (isPullStateAtTop && (headerOffset >= maxPullDistance) && (dy > 0)) {
                return false;
            }
            if (isPullStateAtBottom && (headerOffset <= -maxPullDistance) && (dy < 0)) {
                return false;
            }
            int dampingLevel = Math.abs(headerOffset) / dampingDivisor / dampingFactor + 1;

            // In a top pull, outward steps (dy > 0) are damped and inward steps apply in full. The
            // offset is held to 0..maxPullDistance, so pushing back never overshoots into negative
            // values.
            if (isPullStateAtTop && headerOffset >= 0) {
                if (dy > 0) {
                    headerOffset += dy / dampingLevel;
                } else {
                    headerOffset += dy;
                }

                if (headerOffset > maxPullDistance) {
                    headerOffset = maxPullDistance;
                } else if (headerOffset < 0) {
                    headerOffset = 0;
                }
            }
            // Bottom and whole-list pulls mirror this with the offset held to -maxPullDistance..0.
            if (isPullStateAtBottom || isPullStateFull) {
                if (dy < 0) {
                    headerOffset += dy / dampingLevel;
                } else {
                    headerOffset += dy;
                }

                if (headerOffset < -maxPullDistance) {
                    headerOffset = -maxPullDistance;
                } else if (headerOffset > 0) {
                    headerOffset = 0;
                }
            }
            return true;
        }

        return false;
    }


    /**
     * Returns true when the first child's adapter position plus the visible child count equals the
     * item count and the last child ends inside the bottom padding. Example: 20 items with the
     * first visible at 15 and 5 children gives 20. An empty list has no child and returns false.
     */
    private boolean isAtBottom() {
        View firstChild = recyclerView.getChildAt(0);
        View lastChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
        return lastChild != null
                && (recyclerView.getChildAdapterPosition(firstChild) + recyclerView.getChildCount() == recyclerView.getAdapter().getItemCount()
                && lastChild.getBottom() <= recyclerView.getHeight() - recyclerView.getPaddingBottom());
    }

    /**
     * Returns true only when adapter item 0 is laid out first and its top is not above the top
     * padding.
     */
    private boolean isAtTop() {
        View firstChild = recyclerView.getChildAt(0);
        return firstChild != null
                && recyclerView.getChildAdapterPosition(firstChild) == 0
                && firstChild.getTop() >= recyclerView.getPaddingTop();
    }

    private void resetPullState() {
        pullState = -1;
    }

    private void releaseHeader() {
        if (headerOffset != 0) {
            startHeaderAnimation();
            startAnimator();
        }
    }

    private void startAnimator() {
        if (headerAnimator != null) {
            headerAnimator.start();
        }
    }

    /**
     * Replaces any earlier animator with one running from the current offset to 0. headerHeight is
     * set first so that the property's start value matches the offset. startAnimator must follow,
     * as releaseHeader does.
     */
    private void startHeaderAnimation() {
        if (headerAnimator != null) {
            headerAnimator.cancel();
        }
        headerHeight = headerOffset;
        headerAnimator = ObjectAnimator.ofInt(this, headerHeightProperty, headerHeight, 0);
        headerAnimator.setDuration(animDuration);
        headerAnimator.setInterpolator(new DecelerateInterpolator());
        headerAnimator.addListener(animatorListener);
    }

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Clearing the state at the end lets the next gesture choose its direction afresh. A
            // cancel keeps the state, so a new touch resumes the same pull.
            resetPullState();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private boolean isPullEnabled() {
        return pullAnimEnabled;
    }

    /**
     * Checked on every move, release and cancel, so a change takes effect on the next touch event.
     */
    public void setPullAnimEnabled(boolean enabled) {
        pullAnimEnabled = enabled;
    }
}
