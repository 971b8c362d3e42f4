/*
 * Settings are first stored in the controller's fields, usually by DialogParams.apply.
 * installContent then fills the layout in a fixed order: title, message or list, custom view,
 * buttons. Each panel with nothing to show is hidden. setButton, setView and
 * setVerticalAlignedButtons only store values that installContent reads, so they must come before
 * it; setTitle and setMessage also update views that are already installed.
 * prepareWatchOrientation must run before the first rotation is seen, or that rotation is only
 * recorded and does not dismiss.
 */
package com.syteza.internal.app;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import zui.platform.R;

/**
 * Builds a zui dialog's window from its layout: title, message, list, custom view and buttons.
 * Button clicks reach their listeners through {@link #mHandler} and then dismiss the dialog. While
 * the dialog is shown the screen orientation is watched, and a rotation dismisses it unless
 * {@link #setCancelableOnOrientation(boolean)} turned that off.
 */
public class DialogController {
    /**
     * Widest a text may be, in pixels, to be centered by {@link #adjustTextAlignment}.
     */
    protected static final int TEXTVIEW_MAX_WIDTH = 960;
    /**
     * The button codes in DialogInterface are -1, -2 and -3, so the value 1 cannot collide with
     * them in the shared what field.
     */
    private static final int MSG_DISMISS_DIALOG = 1;

    protected final Context mContext;
    protected final DialogInterface mDialogInterface;
    protected final Window mWindow;
    protected final LayoutInflater mInflater;
    /**
     * Runs on the main looper and receives both the listener messages built by setButton and the
     * dismiss message sent after every button click.
     */
    protected Handler mHandler;

    protected int mLayout = R.layout.message_dialog;
    protected int mListItemLayout = R.layout.select_dialog_item_center_alignment;
    protected Drawable mListDivider;
    protected int mVerticalBtnDividerId;
    /**
     * Because this is true, buttons stack only after setVerticalAlignedButtons(true); the width
     * check in buttonsTooWide runs only when this field is false.
     */
    protected boolean mDisableAutoVerticalBtn = true;

    protected CharSequence mTitle;
    protected TextView mTitleView;
    protected View mTitleDivider;
    private View mCustomTitleView;
    private Drawable mIcon;
    private int mIconId;
    protected CharSequence mMessage;
    protected TextView mMessageView;
    protected View mCustomView;
    private int mViewLayoutResId;
    protected ListView mListView;
    protected ListAdapter mAdapter;
    /**
     * -1 means no row is pre-checked; setupContent checks a row only when this is above -1.
     */
    private int mCheckedItem = -1;

    /**
     * Zero until setupButtons counts the buttons that are shown.
     */
    protected int mBtnCount;
    private boolean mVerticalButtons;
    private boolean mHideBtnPanelDivider;
    private boolean mCustomizedLF;
    private Button mButtonPositive;
    private CharSequence mButtonPositiveText;
    private Message mButtonPositiveMessage;
    private Button mButtonNegative;
    protected CharSequence mButtonNegativeText;
    private Message mButtonNegativeMessage;
    protected DialogInterface.OnClickListener mNegativeButtonListener;
    private Button mButtonNeutral;
    private CharSequence mButtonNeutralText;
    private Message mButtonNeutralMessage;

    /**
     * Defaults to dismissing the dialog on rotation.
     */
    private boolean mCancelableOnOrientation = true;
    /**
     * Stays UNDEFINED until prepareWatchOrientation; while undefined, a configuration change never
     * dismisses and only records the new orientation.
     */
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Non-null exactly while the callback is registered; it also keeps watchScreenOrientation from
     * registering twice.
     */
    private ComponentCallbacks mOrientationWatcher;

    /**
     * Shared by all three buttons; it tells them apart by comparing the clicked view with the
     * Button fields that setupButtons assigned.
     */
    private final View.OnClickListener mButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message m = null;
            // The stored message is copied because a sent Message is recycled after it is handled;
            // sending a copy keeps the template usable for later clicks.
            if (v == mButtonPositive && mButtonPositiveMessage != null) {
                m = Message.obtain(mButtonPositiveMessage);
            } else if (v == mButtonNegative && mButtonNegativeMessage != null) {
                m = Message.obtain(mButtonNegativeMessage);
            } else if (v == mButtonNeutral && mButtonNeutralMessage != null) {
                m = Message.obtain(mButtonNeutralMessage);
            }
            // A button with neither a listener nor a message sends nothing here but still
            // dismisses the dialog.
            if (m != null) {
                m.sendToTarget();
            }
            // When the button message targets mHandler, as it does when setButton built it from a
            // listener, it was queued first. The listener therefore runs before the dismiss.
            mHandler.obtainMessage(MSG_DISMISS_DIALOG, mDialogInterface).sendToTarget();
        }
    };

    /**
     * Handles button codes by calling the OnClickListener carried in obj, and MSG_DISMISS_DIALOG
     * by dismissing the DialogInterface carried in obj.
     */
    private static final class ButtonHandler extends Handler {
        private final DialogInterface mDialog;

        ButtonHandler(DialogInterface dialog) {
            // Binding to the main looper means listeners and dismissal run on the main thread,
            // whatever thread sends the message.
            super(Looper.getMainLooper());
            mDialog = dialog;
        }

        @Override
        public void handleMessage(Message msg) {
            // For the three button codes, obj must be a DialogInterface.OnClickListener; setButton
            // ensures this for the messages it builds. Other what values are ignored.
            switch (msg.what) {
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog, msg.what);
                    break;
                case MSG_DISMISS_DIALOG:
                    ((DialogInterface) msg.obj).dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    public DialogController(Context context, DialogInterface di, Window window) {
        mContext = context;
        mDialogInterface = di;
        mWindow = window;
        mInflater = LayoutInflater.from(context);
        // Created here so that setButton can build messages before installContent runs.
        mHandler = new ButtonHandler(di);
        mVerticalBtnDividerId = R.layout.message_dialog_vertical_button_divider;
    }

    /**
     * Call this once every setting is stored. Panels missing from the layout skip their step.
     */
    public void installContent() {
        mWindow.setContentView(mLayout);
        ViewGroup parentPanel = mWindow.findViewById(R.id.parentPanel);
        ViewGroup topPanel = mWindow.findViewById(R.id.topPanel);
        // Layouts without a topPanel put the title into parentPanel instead.
        setupTitle(topPanel != null ? topPanel : parentPanel);
        ViewGroup contentPanel = mWindow.findViewById(R.id.contentPanel);
        if (contentPanel != null) {
            setupContent(contentPanel);
        }
        ViewGroup customPanel = mWindow.findViewById(R.id.customPanel);
        if (customPanel != null) {
            setupCustomContent(customPanel);
        }
        // buttonPanel may be null; setupButtons still finds the buttons by id and then returns
        // early.
        setupButtons(mWindow.findViewById(R.id.buttonPanel));
    }

    /**
     * A custom title view takes precedence over title text. With neither, the text view is hidden
     * and mTitleView becomes null, so getTitleView returns null and a later setTitle only stores
     * the text.
     */
    protected void setupTitle(ViewGroup topPanel) {
        mTitleView = mWindow.findViewById(R.id.alertTitle);
        mTitleDivider = mWindow.findViewById(R.id.titleDivider);
        ImageView iconView = mWindow.findViewById(android.R.id.icon);
        if (mCustomTitleView != null) {
            // Inserted at index 0 so it sits above the panel's other children.
            topPanel.addView(mCustomTitleView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (mTitleView != null) {
                mTitleView.setVisibility(View.GONE);
            }
        } else if (!TextUtils.isEmpty(mTitle) && mTitleView != null) {
            mTitleView.setText(mTitle);
            mTitleView.setVisibility(View.VISIBLE);
        } else {
            if (mTitleView != null) {
                mTitleView.setVisibility(View.GONE);
                mTitleView = null;
            }
            // Only a real topPanel is hidden; when the title fell back to parentPanel, hiding it
            // would hide the whole dialog.
            if (topPanel.getId() == R.id.topPanel) {
                topPanel.setVisibility(View.GONE);
            }
        }
        if (iconView != null) {
            // A resource id wins over a drawable when both are set; with neither, the icon view is
            // hidden.
            if (mIconId != 0) {
                iconView.setImageResource(mIconId);
            } else if (mIcon != null) {
                iconView.setImageDrawable(mIcon);
            }
            iconView.setVisibility(mIconId != 0 || mIcon != null ? View.VISIBLE : View.GONE);
        }
    }

    protected void setupContent(ViewGroup contentPanel) {
        mMessageView = mWindow.findViewById(R.id.message);
        if (mMessageView != null) {
            if (!TextUtils.isEmpty(mMessage)) {
                mMessageView.setText(mMessage);
                mMessageView.setVisibility(View.VISIBLE);
                customizeTextViewLineFeed(mMessageView);
            } else {
                mMessageView.setVisibility(View.GONE);
            }
        }
        // mListView is only set by DialogParams.createListView; without list items this step is
        // skipped.
        if (mListView != null) {
            if (mListDivider != null) {
                mListView.setDivider(mListDivider);
            }
            if (mAdapter != null) {
                // The adapter is not set again when it is already there, since setting it clears
                // the checks made in createListView.
                if (mListView.getAdapter() != mAdapter) {
                    mListView.setAdapter(mAdapter);
                }
                // For example, mCheckedItem 2 checks the third row and scrolls it into view.
                if (mCheckedItem > -1) {
                    mListView.setItemChecked(mCheckedItem, true);
                    mListView.setSelection(mCheckedItem);
                }
            }
            // Appended after the panel's existing children, so the list appears below the message
            // view.
            contentPanel.addView(mListView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentPanel.setVisibility(View.VISIBLE);
        }
    }

    protected void setupCustomContent(ViewGroup customPanel) {
        // An explicit view wins over a layout id. Inflating with attach false parses the layout
        // against customPanel without adding it; the addView below supplies the layout params.
        if (mCustomView == null && mViewLayoutResId != 0) {
            mCustomView = mInflater.inflate(mViewLayoutResId, customPanel, false);
        }
        if (mCustomView != null) {
            // A view can have only one parent, and addView throws if it already has one, so any
            // earlier parent gives it up first.
            if (mCustomView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mCustomView.getParent()).removeView(mCustomView);
            }
            customPanel.addView(mCustomView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            customPanel.setVisibility(View.VISIBLE);
        } else {
            customPanel.setVisibility(View.GONE);
        }
    }

    private void setupButtons(View buttonPanel) {
        mButtonPositive = setupButton(android.R.id.button1, mButtonPositiveText);
        mButtonNegative = setupButton(android.R.id.button2, mButtonNegativeText);
        mButtonNeutral = setupButton(android.R.id.button3, mButtonNeutralText);
        // For example, positive and negative texts with an empty neutral text give a count of 2.
        mBtnCount = (mButtonPositive != null ? 1 : 0) + (mButtonNegative != null ? 1 : 0)
                + (mButtonNeutral != null ? 1 : 0);
        // Any panel that is not a LinearLayout, null included, gets no hiding or stacking; the
        // buttons themselves are still configured.
        if (!(buttonPanel instanceof LinearLayout)) {
            return;
        }
        if (mBtnCount == 0) {
            buttonPanel.setVisibility(View.GONE);
            return;
        }
        // && binds tighter than ||: buttons stack when asked to explicitly, or when the automatic
        // check is enabled and some text is too wide.
        if (mVerticalButtons || !mDisableAutoVerticalBtn && buttonsTooWide()) {
            LinearLayout panel = (LinearLayout) buttonPanel;
            panel.setOrientation(LinearLayout.VERTICAL);
            // The loop walks backwards so that a divider inserted at index i never shifts a child
            // that has not been visited yet.
            for (int i = panel.getChildCount() - 1; i >= 0; i--) {
                View child = panel.getChildAt(i);
                child.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // A divider goes before each visible child except the first. With three children,
                // dividers are inserted at 2 and then at 1, giving button, divider, button,
                // divider, button.
                if (i > 0 && child.getVisibility() == View.VISIBLE && !mHideBtnPanelDivider
                        && mVerticalBtnDividerId != 0) {
                    panel.addView(mInflater.inflate(mVerticalBtnDividerId, panel, false), i);
                }
            }
        }
    }

    /**
     * Returns null, and leaves the button uncounted, when the layout lacks the id or the text is
     * empty; an empty text also hides the button.
     */
    private Button setupButton(int id, CharSequence text) {
        Button button = mWindow.findViewById(id);
        if (button == null) {
            return null;
        }
        if (TextUtils.isEmpty(text)) {
            button.setVisibility(View.GONE);
            return null;
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(mButtonHandler);
        return button;
    }

    /**
     * True when a button text would not fit its share of the screen width.
     */
    private boolean buttonsTooWide() {
        // mBtnCount is above zero here because setupButtons returns earlier on zero. For example,
        // a width of 1080 with 2 buttons gives a share of 540; text measuring 500 plus 24 + 24
        // padding gives 548, so the buttons stack.
        int share = mContext.getResources().getDisplayMetrics().widthPixels / mBtnCount;
        for (Button button : new Button[] {mButtonPositive, mButtonNegative, mButtonNeutral}) {
            if (button != null && button.getPaint().measureText(button.getText().toString())
                    + button.getPaddingLeft() + button.getPaddingRight() > share) {
                return true;
            }
        }
        return false;
    }

    public int getAllowedMaxHeight() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.alert_dialog_max_height_zui);
    }

    public int getAllowedMaxHorizontalHeight() {
        return mContext.getResources()
                .getDimensionPixelSize(R.dimen.alert_dialog_max_height_zui_horizontal);
    }

    /**
     * Returns null before installContent, for hidden buttons and for unknown codes.
     */
    public Button getButton(int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return mButtonPositive;
            case DialogInterface.BUTTON_NEGATIVE:
                return mButtonNegative;
            case DialogInterface.BUTTON_NEUTRAL:
                return mButtonNeutral;
            default:
                return null;
        }
    }

    public ListView getListView() {
        return mListView;
    }

    public TextView getTitleView() {
        return mTitleView;
    }

    public void setButton(int whichButton, CharSequence text,
            DialogInterface.OnClickListener listener, Message msg) {
        // A caller's Message wins over a listener. A listener alone becomes a message whose what
        // is the button code, whose obj is the listener and whose target is mHandler. With
        // neither, the button only dismisses.
        if (msg == null && listener != null) {
            msg = mHandler.obtainMessage(whichButton, listener);
        }
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                mButtonPositiveText = text;
                mButtonPositiveMessage = msg;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                mButtonNegativeText = text;
                mButtonNegativeMessage = msg;
                // The negative listener is also kept on its own in mNegativeButtonListener,
                // alongside its message.
                mNegativeButtonListener = listener;
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                mButtonNeutralText = text;
                mButtonNeutralMessage = msg;
                break;
            default:
                // Any value other than the three DialogInterface button codes throws.
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    public void setVerticalAlignedButtons(boolean aligned) {
        mVerticalButtons = aligned;
    }

    public void setCancelableOnOrientation(boolean cancelable) {
        mCancelableOnOrientation = cancelable;
    }

    public void setMessage(CharSequence message) {
        // Updates the text of an installed view but not its visibility, so a message view hidden
        // at install stays hidden.
        mMessage = message;
        if (mMessageView != null) {
            mMessageView.setText(message);
        }
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        if (mTitleView != null) {
            mTitleView.setText(title);
        }
    }

    public void setView(View view) {
        // Only stored; setupCustomContent reads it, so it must be set before installContent.
        mCustomView = view;
    }

    /**
     * Remembers the orientation the dialog was created in.
     */
    public void prepareWatchOrientation() {
        mOrientation = mContext.getResources().getConfiguration().orientation;
    }

    /**
     * Starts listening for configuration changes; a second call while listening does nothing.
     */
    public void watchScreenOrientation() {
        if (mOrientationWatcher != null) {
            return;
        }
        // The callback is created once and reused until stopWatchScreenOrientation clears it.
        mOrientationWatcher = new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // For example, a dialog created in portrait and turned to landscape is dismissed.
                // Changes that keep the orientation, such as a font scale change, are not.
                if (mCancelableOnOrientation && mOrientation != Configuration.ORIENTATION_UNDEFINED
                        && newConfig.orientation != mOrientation) {
                    mDialogInterface.dismiss();
                }
                // Recorded even when nothing is dismissed, so the next change is compared with the
                // latest orientation.
                mOrientation = newConfig.orientation;
            }

            @Override
            public void onLowMemory() {
            }
        };
        // Registered on the application context and stays registered until
        // stopWatchScreenOrientation.
        mContext.getApplicationContext().registerComponentCallbacks(mOrientationWatcher);
    }

    /**
     * Does nothing when not watching; clearing the field lets a later watchScreenOrientation
     * register again.
     */
    public void stopWatchScreenOrientation() {
        if (mOrientationWatcher != null) {
            mContext.getApplicationContext().unregisterComponentCallbacks(mOrientationWatcher);
            mOrientationWatcher = null;
        }
    }

    /**
     * Reports every key as not handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    protected boolean isInLandscape() {
        return mContext.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Centers a text that fits on one line of maxWidth pixels, and starts a longer one at the
     * leading edge.
     */
    protected void adjustTextAlignment(TextView textView, CharSequence text, int maxWidth) {
        // For example, with maxWidth TEXTVIEW_MAX_WIDTH (960), text measuring 800 px with no
        // newline is centered, while text measuring 1000 px, or any text with a newline, starts at
        // the leading edge.
        if (textView == null || text == null) {
            return;
        }
        boolean oneLine = textView.getPaint().measureText(text.toString()) <= maxWidth
                && text.toString().indexOf('\n') < 0;
        textView.setGravity(oneLine ? Gravity.CENTER_HORIZONTAL : Gravity.START);
    }

    /**
     * With the customized line feed enabled, lines are broken evenly instead of greedily.
     */
    protected void customizeTextViewLineFeed(TextView textView) {
        // mCustomizedLF is only set by DialogParams.apply.
        if (mCustomizedLF && textView != null) {
            textView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        }
    }

    /**
     * Collects a dialog's settings before the controller exists; apply copies them into a
     * controller, and installContent then turns them into views.
     */
    public static class DialogParams {
        public final Context mContext;
        public Context mParentContext;
        public final LayoutInflater mInflater;
        public CharSequence mTitle;
        public View mCustomTitleView;
        public Drawable mTitleIcon;
        public int mTitleIconId;
        public CharSequence mMessage;
        public CharSequence mPositiveButtonText;
        public DialogInterface.OnClickListener mPositiveButtonListener;
        public CharSequence mNegativeButtonText;
        public DialogInterface.OnClickListener mNegativeButtonListener;
        public CharSequence mNeutralButtonText;
        public DialogInterface.OnClickListener mNeutralButtonListener;
        public boolean mCancelable;
        public DialogInterface.OnCancelListener mOnCancelListener;
        public DialogInterface.OnDismissListener mOnDismissListener;
        public DialogInterface.OnKeyListener mOnKeyListener;
        public CharSequence[] mItems;
        public ListAdapter mAdapter;
        public DialogInterface.OnClickListener mOnClickListener;
        public Cursor mCursor;
        public String mLabelColumn;
        public String mIsCheckedColumn;
        public boolean[] mCheckedItems;
        public int mCheckedItem = -1;
        public boolean mIsSingleChoice;
        public boolean mIsMultiChoice;
        public DialogInterface.OnMultiChoiceClickListener mOnCheckboxClickListener;
        public AdapterView.OnItemSelectedListener mOnItemSelectedListener;
        public View mView;
        public int mViewLayoutResId;
        public boolean mIsVerticalBtn;
        public boolean mHideBtnPanelDivider;
        public boolean mCustomizedLF;

        public DialogParams(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public void apply(DialogController dialog) {
            // A custom title view replaces the title text; when both are set, mTitle is not
            // applied.
            if (mCustomTitleView != null) {
                dialog.mCustomTitleView = mCustomTitleView;
            } else if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            // Copied even when null or 0, replacing any icon the controller already had.
            dialog.mIcon = mTitleIcon;
            dialog.mIconId = mTitleIconId;
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            // A button is registered whenever its text is non-null; an empty text is still
            // registered, but setupButton hides it.
            if (mPositiveButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, mPositiveButtonText,
                        mPositiveButtonListener, null);
            }
            if (mNegativeButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, mNegativeButtonText,
                        mNegativeButtonListener, null);
            }
            if (mNeutralButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, mNeutralButtonText,
                        mNeutralButtonListener, null);
            }
            // A list is built when any of the three sources is set.
            if (mItems != null || mCursor != null || mAdapter != null) {
                createListView(dialog);
            }
            // A ready view wins over a layout id.
            if (mView != null) {
                dialog.setView(mView);
            } else if (mViewLayoutResId != 0) {
                dialog.mViewLayoutResId = mViewLayoutResId;
            }
            dialog.setVerticalAlignedButtons(mIsVerticalBtn);
            dialog.mHideBtnPanelDivider = mHideBtnPanelDivider;
            dialog.mCustomizedLF = mCustomizedLF;
        }

        private void createListView(final DialogController dialog) {
            final ListView listView = new ListView(mContext);
            ListAdapter adapter;
            // Multi-choice rows win over single-choice rows, which win over the controller's plain
            // item layout. A caller's own adapter ignores this layout.
            int choiceLayout = mIsMultiChoice ? android.R.layout.simple_list_item_multiple_choice
                    : mIsSingleChoice ? android.R.layout.simple_list_item_single_choice
                    : dialog.mListItemLayout;
            // Precedence: caller's adapter, then cursor, then the items array.
            if (mAdapter != null) {
                adapter = mAdapter;
            } else if (mCursor != null) {
                adapter = new SimpleCursorAdapter(mContext, choiceLayout, mCursor,
                        new String[] {mLabelColumn}, new int[] {android.R.id.text1}, 0);
            } else {
                adapter = new ArrayAdapter<>(mContext, choiceLayout, android.R.id.text1, mItems);
            }
            dialog.mAdapter = adapter;
            dialog.mCheckedItem = mCheckedItem;
            // The adapter goes on first: setting it clears the list's checks.
            listView.setAdapter(adapter);

            if (mIsMultiChoice) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                if (mCheckedItems != null) {
                    for (int i = 0; i < mCheckedItems.length; i++) {
                        listView.setItemChecked(i, mCheckedItems[i]);
                    }
                } else if (mCursor != null && mIsCheckedColumn != null) {
                    int column = mCursor.getColumnIndexOrThrow(mIsCheckedColumn);
                    // moveToPosition returns false past the last row, which ends the loop; a
                    // column value of 1 checks a row, and any other value leaves it unchecked.
                    for (int i = 0; mCursor.moveToPosition(i); i++) {
                        listView.setItemChecked(i, mCursor.getInt(column) == 1);
                    }
                }
            } else if (mIsSingleChoice) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }

            if (mOnClickListener != null) {
                listView.setOnItemClickListener((parent, v, position, id) -> {
                    mOnClickListener.onClick(dialog.mDialogInterface, position);
                    // In single-choice mode a tap only reports the position and leaves the dialog
                    // open; in every other mode the dialog is dismissed after the listener runs.
                    if (!mIsSingleChoice) {
                        dialog.mDialogInterface.dismiss();
                    }
                });
            } else if (mOnCheckboxClickListener != null) {
                listView.setOnItemClickListener((parent, v, position, id) -> {
                    // Writes each tap back into the caller's array, guarded against positions past
                    // its end, before the listener sees the new state.
                    if (mCheckedItems != null && position < mCheckedItems.length) {
                        mCheckedItems[position] = listView.isItemChecked(position);
                    }
                    mOnCheckboxClickListener.onClick(dialog.mDialogInterface, position,
                            listView.isItemChecked(position));
                });
            }
            if (mOnItemSelectedListener != null) {
                listView.setOnItemSelectedListener(mOnItemSelectedListener);
            }
            // Stored for setupContent to attach to the content panel.
            dialog.mListView = listView;
        }
    }
}
