/*
 * Builds the body of a message dialog and picks one of several layouts from an integer type: a
 * warning body that shows message text, paired rows or an icon with an optional checkbox (0), a
 * plain-text summary of paired items (1), a text editor (2), or grouped permission items with a
 * clickable description (3). MessageParams gathers the settings, and its apply() passes them to
 * the controller's setters. The setupContent override then inflates the chosen body from that
 * stored state. Setters called after inflation also update the live views. onShow and onDismiss
 * attach and detach an adapter observer that rebuilds the paired content, and layout listeners cap
 * the scroll and window heights against configured maxima.
 */
package com.syteza.internal.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import zui.app.MessageDialog;
import zui.platform.R;
import zui.widget.PairedItemListAdapter;

public class MessageController extends DialogController {

    /**
     * Chooses the body in setupContent: 0 builds the warning view, 1 the paired summary, 2 the
     * editor and 3 the permission view. Any other value gives no custom body. PairedItemObserver
     * reads it too and only rebuilds for 0 and 1.
     */
    private int mType;

    private PairedItemListAdapter mPairedAdapter;
    private CharSequence[] mItemsTitle;
    private CharSequence[] mItemsMessage;
    /**
     * In addGroupItems, 1 picks the title-highlight row layout and 2 the message-highlight layout.
     * Any other value adds no rows at all.
     */
    private int mItemHighlight;
    private List<ItemGroup> mGroupList;
    /**
     * createPermissionView replaces mText in place with a Spannable that carries the clickable
     * spans, so this object holds styled text once the permission view is built.
     */
    public ClickableItem mDescriptionItem;

    /**
     * When true, the allowed max height getters return the center-dialog limits instead of the
     * superclass values.
     */
    private boolean mIsDialogCenter;
    private int mCenterWidth;

    private EditText mEditor;
    private TextView mEditorPromptView;
    private TextView mEditorErrorView;
    private View mEditorEmptyView;
    private int mEditorLayoutId;
    /**
     * Cached editor state. It is applied when the editor is inflated, and the getters refresh it
     * from the live views afterwards.
     */
    private CharSequence mEditorText;
    private CharSequence mEditorHint;
    private CharSequence mEditorError;
    private CharSequence mEditorPrompt;
    private TextWatcher mEditorWatcher;
    private Drawable mEditorBackground;
    private Drawable mEditorErrorBackground;

    private CharSequence mCheckMessage;
    private boolean mIsChecked;
    private CheckBox mCheckBox;
    private Drawable mIconDrawable;
    private int mIconId;
    private CharSequence mIconMessage;
    private CharSequence mIconHint;
    private ImageView mIconView;
    private TextView mIconMessageView;
    private TextView mIconHintView;
    private int mIconViewLayoutId;

    private CompoundButton.OnCheckedChangeListener mCheckListener;

    private int mInfoLayoutId;
    private int mWarningLayoutId;
    private int mPermissionLayoutId;
    private int mPairedTitleLayoutId;
    private int mPairedMessageLayoutId;
    private int mGroupItemLayoutId;

    /**
     * Measured heights, filled in by the layout listeners and then subtracted from the max height
     * to size the scroll view or the custom view.
     */
    private int mCheckBoxHeight;
    private int mTitleHeight;
    private int mButtonPanelHeight;
    private int mMaxHeight;
    private int mMaxHorizontalHeight;
    private int mCenterMaxHeight;
    private int mCenterMaxHorizontalHeight;
    private int mButtonDividerHeight;
    private int mDialogWidth;
    /**
     * Lower bound for the measured checkbox height in the warning-view height calculation.
     */
    private final int mCheckBoxDefaultHeight;
    private int mCheckBoxMinHeight;
    private View mPermissionView;
    /**
     * Result of the last warning-view height calculation. The scroll view is only resized to it
     * when the value is non-zero.
     */
    private int mScrollMaxHeight;
    private ScrollView mScrollView;
    private boolean mInHorizontalMode;
    private boolean mInPCMode;
    private int mExtraSpace;
    /**
     * Height left for a custom view after the extra space, the title and the button panel are
     * taken away. It is recomputed on every layout change.
     */
    private int mCustomMaxHeight;

    private PairedItemObserver mPairedObserver;

    /**
     * Gates the spacer view in setupContent. createWarningView also clears it when a checkbox is
     * shown but there is no scrollable content.
     */
    private boolean mShowEmptySpace = true;
    /**
     * Used by setScrollMargins as the top and/or bottom margin of the warning scroll view.
     */
    private final int mTextVerticalMargin;
    /**
     * Placed between a paired title and its message, followed by one space, in the text built by
     * createPairedItemView.
     */
    private final String mPairedSeparator;

    /**
     * A titled group of permission entries. MessageParams uses groupId both to avoid duplicate
     * groups and to find the group when adding items.
     */
    private static class ItemGroup {
        public CharSequence title;
        public int groupId;
        public List<GroupItem> items;

        private class GroupItem {
            public CharSequence title;
            public CharSequence message;
            public Drawable icon;

            public GroupItem(CharSequence title, CharSequence message, Drawable icon) {
                this.title = title;
                this.message = message;
                this.icon = icon;
            }
        }

        public ItemGroup(CharSequence title, int groupId) {
            this.title = title;
            this.groupId = groupId;
        }

        /**
         * The list is created only on the first item, so a group with no items keeps items null,
         * and createPermissionView checks for that before adding rows.
         */
        public void addItem(CharSequence title, CharSequence message, Drawable icon) {
            if (items == null) {
                items = new ArrayList<>();
            }
            items.add(new GroupItem(title, message, icon));
        }
    }

    /**
     * Description text plus substrings that should become links. The listener receives both the
     * full text and the substring that was tapped.
     */
    public static class ClickableItem {
        public CharSequence mText;
        public CharSequence[] mClickableTexts;
        public MessageDialog.OnDescriptionClickableTextListener mClickListener;
    }

    /**
     * Link span for one substring of the description. The text and the substring are kept so the
     * click callback can report which link was hit.
     */
    private class ClickableTextSpan extends ClickableSpan {
        private CharSequence text;
        private CharSequence clickableText;
        private MessageDialog.OnDescriptionClickableTextListener listener;

        public ClickableTextSpan(CharSequence text, CharSequence clickableText,
                                 MessageDialog.OnDescriptionClickableTextListener listener) {
            this.text = text;
            this.clickableText = clickableText;
            this.listener = listener;
        }

        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onClickableTextClicked(widget, text, clickableText);
            }
        }

        /**
         * Does not call the superclass, so this span applies neither the link color nor an
         * underline. In createPermissionView the visible underline and color come from the
         * separate UnderlineSpan and ForegroundColorSpan.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

    /**
     * Reads layout ids, margins and drawables from the messageDialogStyle theme attribute, falling
     * back to the listed defaults when an attribute is absent. Everything else comes straight from
     * the dimension resources.
     */
    public MessageController(Context context, DialogInterface dialog, Window window) {
        super(context, dialog, window);

        mPairedSeparator = context.getResources()
                .getString(R.string.message_dialog_paired_message_separator);

        TypedArray a = context.obtainStyledAttributes(null, R.styleable.MessageDialog,
                R.attr.messageDialogStyle, 0);
        mLayout = a.getResourceId(R.styleable.MessageDialog_android_layout,
                R.layout.message_dialog);
        mInfoLayoutId = a.getResourceId(R.styleable.MessageDialog_infoLayout,
                R.layout.message_dialog_detailed_information);
        mEditorLayoutId = a.getResourceId(R.styleable.MessageDialog_editorLayout,
                R.layout.message_dialog_editor);
        mWarningLayoutId = a.getResourceId(R.styleable.MessageDialog_warningLayout,
                R.layout.message_dialog_warning);
        mPermissionLayoutId = a.getResourceId(R.styleable.MessageDialog_permissionLayout,
                R.layout.message_dialog_permission);
        mPairedTitleLayoutId = a.getResourceId(R.styleable.MessageDialog_pairedItemHighlightTitleLayout,
                R.layout.message_dialog_warning_item_highlight_title);
        mPairedMessageLayoutId = a.getResourceId(R.styleable.MessageDialog_pairedItemHighlightMessageLayout,
                R.layout.message_dialog_warning_item_highlight_message);
        mGroupItemLayoutId = a.getResourceId(R.styleable.MessageDialog_groupItemLayout,
                R.layout.message_dialog_group_item);
        mIconViewLayoutId = a.getResourceId(R.styleable.MessageDialog_iconViewLayout,
                R.layout.message_dialog_warning_icon_view);
        mTextVerticalMargin =
                a.getDimensionPixelSize(R.styleable.MessageDialog_textViewVerticalMargin,
                        context.getResources().
                                getDimensionPixelSize(R.dimen.message_dialog_text_vertical_margin_zui));
        // Without a dialogWidth attribute the width defaults to 1080 pixels.
        mDialogWidth = a.getDimensionPixelSize(R.styleable.MessageDialog_dialogWidth, 1080);
        mCheckBoxMinHeight = context.getResources().getDimensionPixelSize(R.dimen.message_dialog_check_box_height_zui);
        mMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_max_height_zui);
        mMaxHorizontalHeight = context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_max_height_zui_horizontal);
        mCenterMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.center_dialog_max_height_zui);
        mCenterMaxHorizontalHeight = context.getResources().getDimensionPixelSize(R.dimen.center_dialog_max_height_zui_horizontal);
        mCenterWidth = context.getResources().getDimensionPixelSize(R.dimen.center_dialog_width_zui);
        mButtonDividerHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_bar_divider_height);
        mExtraSpace = context.getResources().getDimensionPixelSize(R.dimen.message_dialog_extra_space);
        mCheckBoxDefaultHeight = context.getResources().getDimensionPixelSize(R.dimen.message_dialog_check_box_default_height_zui);
        // Both editor backgrounds fall back to resource drawables, so setEditorBackground always
        // has a normal and an error background to switch between.
        mEditorBackground = a.getDrawable(R.styleable.MessageDialog_android_editTextBackground);
        if (mEditorBackground == null) {
            mEditorBackground = context.getResources().getDrawable(R.drawable.edit_text_zui);
        }
        mEditorErrorBackground = a.getDrawable(R.styleable.MessageDialog_editTextErrorBackground);
        if (mEditorErrorBackground == null) {
            mEditorErrorBackground = context.getResources().getDrawable(R.drawable.edit_text_error_bg_zui);
        }
        mVerticalBtnDividerId = a.getResourceId(R.styleable.MessageDialog_verticalButtonDivider,
                R.layout.message_dialog_vertical_button_divider);
        // Must come after the last read from the TypedArray, because a recycled TypedArray cannot
        // be queried again.
        a.recycle();
    }

    public int getAllowedHorizontalMaxWidth() {
        return mDialogWidth;
    }

    @Override
    public int getAllowedMaxHeight() {
        return mIsDialogCenter ? mCenterMaxHeight : super.getAllowedMaxHeight();
    }

    @Override
    public int getAllowedMaxHorizontalHeight() {
        return mIsDialogCenter ? mCenterMaxHorizontalHeight : super.getAllowedMaxHorizontalHeight();
    }

    public int getCenterDialogWidth() {
        return mCenterWidth;
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public EditText getEditor() {
        return mEditor;
    }

    /**
     * Editor getters read the live views and refresh the cached fields. Before createEditorView
     * has run (mEditor is null) they return null, not the cached values.
     */
    public CharSequence getEditorErrorText() {
        if (mEditor != null && mEditorErrorView != null) {
            mEditorError = mEditorErrorView.getText();
            return mEditorError;
        }
        return null;
    }

    public CharSequence getEditorHintText() {
        if (mEditor != null) {
            mEditorHint = mEditor.getHint();
            return mEditorHint;
        }
        return null;
    }

    public CharSequence getEditorPromptText() {
        if (mEditor != null && mEditorPromptView != null) {
            mEditorPrompt = mEditorPromptView.getText();
            return mEditorPrompt;
        }
        return null;
    }

    public CharSequence getEditorText() {
        if (mEditor != null) {
            // Caches a String copy, so later comparisons in setEditorText use plain text without
            // spans.
            mEditorText = mEditor.getText().toString();
            return mEditorText;
        }
        return null;
    }

    public int getType() {
        return mType;
    }

    /**
     * Cancels any pending error-clearing task and detaches the adapter observer. Setting the
     * observer to null lets the next onShow register a fresh one.
     */
    public void onDismiss() {
        if (mEditor != null) {
            mEditor.removeCallbacks(mClearErrorTask);
        }
        if (mPairedAdapter != null && mPairedObserver != null) {
            mPairedAdapter.unregisterDataSetObserver(mPairedObserver);
            mPairedObserver = null;
        }
    }

    /**
     * Registers an observer only if none is held, so calling onShow twice does not register two
     * observers on the adapter.
     */
    public void onShow() {
        if (mPairedAdapter != null) {
            if (mPairedObserver == null) {
                mPairedObserver = new PairedItemObserver();
                mPairedAdapter.registerDataSetObserver(mPairedObserver);
            }
        }
    }

    /**
     * Stores the message and, once the warning view exists, applies it live. A non-empty message
     * shows the checkbox and keeps only the top scroll margin. An empty or null message hides it
     * and restores both margins. The checked state is only stored when the message is non-empty.
     */
    public void setCheckMessage(CharSequence checkMessage, boolean isChecked) {
        mCheckMessage = checkMessage;
        if (checkMessage != null && checkMessage.length() > 0) {
            if (mIsChecked != isChecked) {
                mIsChecked = isChecked;
            }
            if (mCheckBox != null) {
                mCheckBox.setText(mCheckMessage);
                if (mCheckBox.isChecked() != mIsChecked) {
                    mCheckBox.setChecked(mIsChecked);
                }
                mCheckBox.setVisibility(View.VISIBLE);
                setScrollMargins(true, false);
            }
        } else {
            if (mCheckBox != null) {
                mCheckBox.setVisibility(View.GONE);
                setScrollMargins(true, true);
            }
        }
    }

    public void setDescriptionItem(ClickableItem clickableItem) {
        mDescriptionItem = clickableItem;
    }

    /**
     * Setting center also replaces mMaxHeight with the center limit. Passing false later does not
     * restore the original value, although the getters switch back.
     */
    public void setDialogCenter(boolean center) {
        mIsDialogCenter = center;
        if (center) {
            mMaxHeight = mCenterMaxHeight;
        }
    }

    /**
     * Acts only on a real change. For example, null after "x" updates, while "x" after "x" is
     * skipped. The view update is skipped before the editor exists, but the cached value is still
     * kept for createEditorView.
     */
    public void setEditorErrorMessage(CharSequence message) {
        if (message == null && mEditorError != null
                || message != null && !message.equals(mEditorError)) {
            mEditorError = message;
            if (mEditorErrorView != null) {
                updateEditorError();
            }
            updateEditorPromptVisibility();
        }
    }

    /**
     * Same change check as the other editor setters, comparing against the cached hint.
     */
    public void setEditorHint(CharSequence hint) {
        if (hint == null && mEditorHint != null
                || hint != null && !hint.equals(mEditorHint)) {
            mEditorHint = hint;
            if (mEditor != null) {
                mEditor.setHint(mEditorHint);
            }
        }
    }

    /**
     * Shows the prompt view only for non-empty text. It then re-evaluates the empty placeholder,
     * which depends on both the prompt and the error.
     */
    public void setEditorPromptMessage(CharSequence prompt) {
        if (prompt == null && mEditorPrompt != null
                || prompt != null && !prompt.equals(mEditorPrompt)) {
            mEditorPrompt = prompt;
            if (mEditorPromptView != null) {
                mEditorPromptView.setText(mEditorPrompt);
                mEditorPromptView.setVisibility((
                        mEditorPrompt != null && mEditorPrompt.length() > 0)
                        ? View.VISIBLE : View.GONE);
            }
            updateEditorPromptVisibility();
        }
    }

    /**
     * Refreshes mEditorText from the live editor first, so the comparison is against what the user
     * has typed. Otherwise setting back text that the user has edited away could be skipped as
     * unchanged.
     */
    public void setEditorText(CharSequence text) {
        getEditorText();
        if (text == null && mEditorText != null
                || text != null && !text.equals(mEditorText)) {
            mEditorText = text;
            if (mEditor != null) {
                mEditor.setText(mEditorText);
            }
        }
    }

    /**
     * On a live editor the old watcher is swapped for the new one. Before inflation only the field
     * is stored, and createEditorView attaches it.
     */
    public void setEditorTextWatcher(TextWatcher watcher) {
        if (mEditorWatcher == watcher) {
            return;
        }
        if (mEditor != null) {
            mEditor.removeTextChangedListener(mEditorWatcher);
            mEditor.addTextChangedListener(watcher);
        }
        mEditorWatcher = watcher;
    }

    public void setGroupList(List<ItemGroup> groupList) {
        mGroupList = groupList;
    }

    /**
     * Clears the drawable so the resource id decides the icon. An id of 0 hides the icon view.
     */
    public void setIcon(int resId) {
        mIconDrawable = null;
        mIconId = resId;

        if (mIconView != null) {
            if (resId != 0) {
                mIconView.setVisibility(View.VISIBLE);
                mIconView.setImageResource(mIconId);
            } else {
                mIconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the drawable and message but leaves the stored hint as it was. mIconMessageView and
     * mIconHintView are assigned together with mIconView in setupIconView, so checking mIconView
     * covers all three.
     */
    public void setIcon(Drawable icon, CharSequence message) {
        mIconDrawable = icon;
        mIconId = 0;
        mIconMessage = message;

        if (mIconView != null) {
            mIconView.setImageDrawable(mIconDrawable);
            if (mIconMessage != null && mIconMessage.length() > 0) {
                mIconMessageView.setText(mIconMessage);
                mIconMessageView.setVisibility(View.VISIBLE);
            } else {
                mIconMessageView.setVisibility(View.GONE);
            }
            if (mIconHint != null && mIconHint.length() > 0) {
                mIconHintView.setText(mIconHint);
                mIconHintView.setVisibility(View.VISIBLE);
            } else {
                mIconHintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Like the two-argument form, but it also replaces the hint.
     */
    public void setIcon(Drawable icon, CharSequence message, CharSequence hint) {
        mIconDrawable = icon;
        mIconId = 0;
        mIconMessage = message;
        mIconHint = hint;

        if (mIconView != null) {
            mIconView.setImageDrawable(mIconDrawable);
            if (mIconMessage != null && mIconMessage.length() > 0) {
                mIconMessageView.setText(mIconMessage);
                mIconMessageView.setVisibility(View.VISIBLE);
            } else {
                mIconMessageView.setVisibility(View.GONE);
            }
            if (mIconHint != null && mIconHint.length() > 0) {
                mIconHintView.setText(mIconHint);
                mIconHintView.setVisibility(View.VISIBLE);
            } else {
                mIconHintView.setVisibility(View.GONE);
            }
        }
    }

    public void setInHorizontalMode(boolean inHorizontalMode) {
        mInHorizontalMode = inHorizontalMode;
    }

    public void setInPCMode(boolean inPCMode) {
        mInPCMode = inPCMode;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (mCheckListener == listener) {
            return;
        }
        mCheckListener = listener;
        if (mCheckBox != null) {
            mCheckBox.setOnCheckedChangeListener(mCheckListener);
        }
    }

    /**
     * When an adapter is set it takes precedence over the arrays in addGroupItems and
     * createPairedItemView.
     */
    public void setPairedItem(PairedItemListAdapter adapter, int highlight) {
        mPairedAdapter = adapter;
        mItemHighlight = highlight;
    }

    /**
     * The arrays are read in parallel by index. addGroupItems indexes messages by title position,
     * so messages must be at least as long as titles there.
     */
    public void setPairedItems(CharSequence[] titles, CharSequence[] messages, int highlight) {
        mItemsTitle = titles;
        mItemsMessage = messages;
        mItemHighlight = highlight;
    }

    public void setShowEmptySpace(boolean show) {
        mShowEmptySpace = show;
    }

    public void setType(int type) {
        mType = type;
    }

    /**
     * Replaces the content panel's children with the body built for mType. The android.R.id.empty
     * view inside parentPanel is a spacer that stays visible only when there is no body and no
     * list, a title is set, and mShowEmptySpace is true. In every other case it is hidden.
     */
    @Override
    protected void setupContent(ViewGroup contentPanel) {
        super.setupContent(contentPanel);

        View scrollView = mWindow.findViewById(R.id.parentPanel).findViewById(android.R.id.empty);
        boolean needToHideSpace = true; //设置dialog时会隐藏没必要的空白区域
        View view = null;
        switch (mType) {
            case 2:
                view = createEditorView(contentPanel);
                break;
            case 0:
                view = createWarningView(contentPanel);
                break;
            case 1:
                view = createPairedItemView(contentPanel);
                break;
            case 3:
                view = createPermissionView(contentPanel);
                break;
            default:
                break;
        }
        // A body was built, so it replaces whatever the superclass placed in the panel. With no
        // body and no list the panel collapses entirely.
        if (view != null) {
            contentPanel.removeAllViews();
            contentPanel.addView(view);
            contentPanel.setVisibility(View.VISIBLE);
        } else if (mListView == null) {
            contentPanel.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(mTitle)) {
                needToHideSpace = false;
            }
        }

        if (needToHideSpace || !mShowEmptySpace) {
            scrollView.setVisibility(View.GONE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only for a custom view with no message or list, and only on a provisioned device. A layout
     * listener then keeps the window no taller than the max height for the current orientation.
     */
    @Override
    protected void setupCustomContent(final ViewGroup customPanel) {
        super.setupCustomContent(customPanel);

        if (mCustomView != null && mMessage == null && mListView == null && isDeviceProvisioned()) {
            final WindowManager.LayoutParams attrs = mWindow.getAttributes();
            final View buttonPanel = mWindow.findViewById(R.id.parentPanel).findViewById(R.id.buttonPanel);
            mCustomView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (mTitleView != null) {
                        mTitleHeight = mTitleView.getMeasuredHeight();
                    }

                    if (buttonPanel != null) {
                        mButtonPanelHeight = buttonPanel.getMeasuredHeight();
                    }
                    // Example: max 1000, extra 40, title 100, and buttons 120 plus a 2-pixel
                    // divider give 1000 - 40 - 100 - 122 = 738 for the custom view.
                    int maxHeight = mInHorizontalMode ? mMaxHorizontalHeight : mMaxHeight;
                    int allowedHeight = maxHeight - mExtraSpace;
                    allowedHeight -= mTitleView != null ? mTitleHeight : 0;
                    allowedHeight -= mBtnCount != 0 ? (mButtonDividerHeight + mButtonPanelHeight) : 0;
                    mCustomMaxHeight = allowedHeight;

                    // A decor taller than the limit pins the window height to the limit.
                    // Otherwise, if the custom view fits in the allowed height, the window goes
                    // back to wrap content.
                    if (mWindow.getDecorView().getHeight() > maxHeight) {
                        attrs.height = maxHeight;
                        mWindow.setAttributes(attrs);
                    } else if (mCustomView.getMeasuredHeight() < mCustomMaxHeight) {
                        attrs.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        mWindow.setAttributes(attrs);
                    }
                }
            });
        }
    }

    /**
     * Returns true when a negative button text exists, and first posts a negative-button message
     * to the handler if a listener and a handler are present. Without negative text it returns
     * false and posts nothing.
     */
    public boolean shouldCancelDialog() {
        if (!TextUtils.isEmpty(mButtonNegativeText)) {
            if (mNegativeButtonListener != null && mHandler != null) {
                mHandler.obtainMessage(
                        DialogInterface.BUTTON_NEGATIVE, mNegativeButtonListener).sendToTarget();
            }
            return true;
        }
        return false;
    }

    /**
     * Inflates one permission row. Landscape gets the tighter horizontal gap, and portrait also
     * adds a bottom margin under the title. The gap becomes the row's bottom padding, except on
     * the final row of the whole list, which gets 0.
     */
    private void addGroupItem(ViewGroup parent, LinearLayout.LayoutParams params, ItemGroup.GroupItem item, boolean isInHorizontalMode, boolean isLast) {
        final View itemView = mInflater.inflate(mGroupItemLayoutId, parent, false);
        TextView titleTextView = itemView.findViewById(R.id.alertTitle);
        titleTextView.setText(item.title);
        int itemGap = 0;
        if (isInHorizontalMode) {
            itemGap = mContext.getResources().getDimensionPixelSize(R.dimen.message_dialog_paired_item_vertical_padding_horizontal);
        } else {
            itemGap = mContext.getResources().getDimensionPixelSize(R.dimen.message_dialog_paired_item_vertical_padding);
            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
            titleParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.message_dialog_group_item_title_bottom_padding);
            titleTextView.setLayoutParams(titleParams);
        }

        TextView msgTextView = itemView.findViewById(R.id.message);
        msgTextView.setText(item.message);
        ImageView iconView = itemView.findViewById(R.id.icon);
        if (item.icon != null) {
            // Draws the icon into a bitmap at its intrinsic size, so the drawable needs a positive
            // intrinsic width and height; Bitmap.createBitmap rejects sizes of zero or less.
            final Bitmap bitmap = Bitmap.createBitmap(item.icon.getIntrinsicWidth(),
                    item.icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            item.icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            item.icon.draw(canvas);

            iconView.setImageBitmap(bitmap);
            iconView.setVisibility(View.VISIBLE);
            // Detaches the bitmap from the canvas once drawing is finished. The ImageView keeps
            // its own reference to the bitmap.
            canvas.setBitmap(null);
        } else {
            iconView.setVisibility(View.GONE);
        }
        if (isLast) {
            itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), itemView.getPaddingRight(),
                    0);
        } else {
            itemView.setPadding(itemView.getPaddingLeft(), itemView.getPaddingTop(), itemView.getPaddingRight(),
                    itemGap);
        }
        parent.addView(itemView, params);
    }

    /**
     * Chooses the row layout from mItemHighlight, then adds one row per adapter item or, without
     * an adapter, per title. If resId stays -1, the check below adds nothing.
     */
    private void addGroupItems(ViewGroup parent) {
        int resId = -1;
        if (mItemHighlight == 1) {
            resId = mPairedTitleLayoutId;
        } else if (mItemHighlight == 2) {
            resId = mPairedMessageLayoutId;
        }
        if (resId > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (mPairedAdapter != null) {
                int count = mPairedAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    addTitledItem(parent, resId, params,
                            mPairedAdapter.getItemTitle(i),
                            mPairedAdapter.getItemMessage(i), i, count);
                }
            } else {
                int count = mItemsTitle.length;
                for (int i = 0; i < count; i++) {
                    addTitledItem(parent, resId, params, mItemsTitle[i], mItemsMessage[i], i, count);
                }
            }
        }
    }

    /**
     * Inserts at the given index, so rows keep adapter order even when the panel already holds
     * other children. The last row loses all of its padding.
     */
    private void addTitledItem(ViewGroup parent, int layoutId, LinearLayout.LayoutParams params,
                               CharSequence title, CharSequence message, int position, int count) {
        final View itemView = mInflater.inflate(layoutId, parent, false);
        TextView titleTextView = itemView.findViewById(R.id.alertTitle);
        titleTextView.setText(title);
        TextView msgTextView = itemView.findViewById(R.id.message);
        msgTextView.setText(message);
        if (position == count - 1) {
            itemView.setPadding(0, 0, 0, 0);
        }
        parent.addView(itemView, position, params);
    }

    /**
     * Assumes the scroll view sits in a LinearLayout because of the cast. top and bottom each
     * switch between mTextVerticalMargin and 0.
     */
    private void setScrollMargins(boolean top, boolean bottom) {
        if (mScrollView != null) {
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) mScrollView.getLayoutParams();
            params.setMargins(0, top ? mTextVerticalMargin : 0,
                    0, bottom ? mTextVerticalMargin : 0);
            mScrollView.setLayoutParams(params);
        }
    }

    /**
     * Clears FLAG_ALT_FOCUSABLE_IM so the soft keyboard can show for the editor, and resizes the
     * window when the keyboard appears. The cached text, hint, watcher, prompt and error are then
     * applied to the new views.
     */
    private View createEditorView(ViewGroup parent) {
        View view = null;
        if (mEditorLayoutId > 0) {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            mWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            view = mInflater.inflate(mEditorLayoutId, parent, false);
            mEditor = view.findViewById(android.R.id.edit);
            mEditorPromptView = view.findViewById(android.R.id.hint);
            mEditorErrorView = view.findViewById(android.R.id.message);
            mEditorEmptyView = view.findViewById(android.R.id.empty);

            if (mEditorText != null) {
                mEditor.setText(mEditorText);
            }
            if (mEditorHint != null) {
                mEditor.setHint(mEditorHint);
            }
            if (mEditorWatcher != null) {
                mEditor.addTextChangedListener(mEditorWatcher);
            }
            if (mEditorPrompt != null && mEditorPrompt.length() > 0) {
                mEditorPromptView.setText(mEditorPrompt);
                mEditorPromptView.setVisibility(View.VISIBLE);
            } else {
                mEditorPromptView.setVisibility(View.GONE);
            }
            // Runs after mEditor is assigned, because updateEditorError changes the editor
            // background and posts the clearing task on it.
            updateEditorError();
        }
        return view;
    }

    /**
     * Reads Settings.Global.DEVICE_PROVISIONED. A missing value counts as 0, so the device is
     * treated as not provisioned.
     */
    private boolean isDeviceProvisioned() {
        return Settings.Global.getInt(
                mContext.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED,
                0) == 1;
    }

    /**
     * Needs both mEditorErrorView and mEditor. Showing an error switches to the error background
     * and restarts a 2000 ms timer, and removing the old callback first leaves only one clear
     * pending. When that timer fires, mClearErrorTask clears the error, which runs this method
     * again with no error and restores the normal background.
     */
    private void updateEditorError() {
        mEditorErrorView.setText(mEditorError);
        if (mEditorError != null && mEditorError.length() > 0) {
            mEditorErrorView.setVisibility(View.VISIBLE);
            setEditorBackground(true);
            mEditor.removeCallbacks(mClearErrorTask);
            mEditor.postDelayed(mClearErrorTask, 2000);
        } else {
            mEditorErrorView.setVisibility(View.GONE);
            setEditorBackground(false);
        }
    }

    private void setEditorBackground(boolean isErrorShowing) {
        if (mEditor != null) {
            mEditor.setBackground(isErrorShowing ? mEditorErrorBackground : mEditorBackground);
        }
    }

    /**
     * Inserts the icon block at index 0 of the panel. The resource id beats the drawable. With
     * neither, the message view takes over the icon view's padding and the icon is hidden.
     */
    private void setupIconView(ViewGroup parent) {
        final View view = mInflater.inflate(mIconViewLayoutId, parent, false);
        mIconView = view.findViewById(R.id.icon);
        mIconMessageView = view.findViewById(R.id.message);
        mIconHintView = view.findViewById(R.id.iconHint);

        if (mIconId != 0) {
            mIconView.setImageResource(mIconId);
        } else if (mIconDrawable != null) {
            mIconView.setImageDrawable(mIconDrawable);
        } else {
            mIconMessageView.setPadding(mIconView.getPaddingLeft(), mIconView.getPaddingTop(),
                    mIconView.getPaddingRight(), mIconView.getPaddingBottom());
            mIconView.setVisibility(View.GONE);
        }

        if (mIconMessage != null && mIconMessage.length() > 0) {
            mIconMessageView.setText(mIconMessage);
            mIconMessageView.setVisibility(View.VISIBLE);
        } else {
            mIconMessageView.setVisibility(View.GONE);
        }

        if (mIconHint != null && mIconHint.length() > 0) {
            mIconHintView.setText(mIconHint);
            mIconHintView.setVisibility(View.VISIBLE);
        } else {
            mIconHintView.setVisibility(View.GONE);
        }
        parent.addView(view, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds the body as one newline-joined string. For example, titles {"A","B"} and messages
     * {"1","2"} with a separator of ":" give "A: 1\nB: 2". The adapter path skips null messages,
     * and a messages-only array lists each message on its own line. Returns null when there is no
     * data or no info layout.
     */
    private View createPairedItemView(ViewGroup parent) {
        View view = null;
        boolean hasTitle = mItemsTitle != null && mItemsTitle.length > 0;
        boolean hasMessage = mItemsMessage != null && mItemsMessage.length > 0;

        if (hasTitle || hasMessage || mPairedAdapter != null) {
            if (mInfoLayoutId > 0) {
                view = mInflater.inflate(mInfoLayoutId, parent, false);
                TextView textView = view.findViewById(R.id.message);
                StringBuilder builder = new StringBuilder();
                if (mPairedAdapter == null) {
                    if (hasTitle) {
                        for (int i = 0; i < mItemsTitle.length; i++) {
                            builder.append(mItemsTitle[i]);
                            // hasMessage only checks that the messages array is non-empty, so it
                            // is then indexed by title position.
                            if (hasMessage) {
                                builder.append(mPairedSeparator).append(" ").append(mItemsMessage[i]);
                            }
                            if (i != mItemsTitle.length - 1) {
                                builder.append("\n");
                            }
                        }
                    } else {
                        for (int i = 0; i < mItemsMessage.length; i++) {
                            builder.append(mItemsMessage[i]);
                            if (i != mItemsMessage.length - 1) {
                                builder.append("\n");
                            }
                        }
                    }
                } else {
                    int count = mPairedAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        builder.append(mPairedAdapter.getItemTitle(i));
                        if (mPairedAdapter.getItemMessage(i) != null) {
                            builder.append(mPairedSeparator).append(" ").append(mPairedAdapter.getItemMessage(i));
                        }
                        if (i != count - 1) {
                            builder.append("\n");
                        }
                    }
                }
                // toString() drops any spans in the titles and messages, so the summary is plain
                // text.
                textView.setText(builder.toString());
                // The fixed id 4097 lets PairedItemObserver find this view and replace it when the
                // adapter changes.
                view.setId(4097);
            }
        }
        return view;
    }

    /**
     * The placeholder shows only when both the prompt and the error are empty. It is hidden as
     * soon as either one has text.
     */
    private void updateEditorPromptVisibility() {
        if (mEditorEmptyView != null) {
            mEditorEmptyView.setVisibility(
                    (mEditorPrompt == null || mEditorPrompt.length() == 0)
                            && (mEditorError == null || mEditorError.length() == 0)
                            ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds one inflated group per ItemGroup to the layout's contentPanel, then sets up the
     * description text below the groups. Spacing uses horizontal-mode dimensions when
     * isInLandscape() is true.
     */
    private View createPermissionView(ViewGroup parent) {
        View view = null;
        if (mPermissionLayoutId > 0) {
            boolean isInHorizontalMode = isInLandscape();
            view = mInflater.inflate(mPermissionLayoutId, parent, false);
            mPermissionView = view;
            LinearLayout contentPanel = view.findViewById(R.id.contentPanel);
            TextView tv = view.findViewById(R.id.message);
            if (contentPanel != null && mGroupList != null && mGroupList.size() > 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                for (int i = 0; i < mGroupList.size(); i++) {
                    boolean isLast = i == mGroupList.size() - 1;
                    ItemGroup item = mGroupList.get(i);

                    LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.message_dialog_group, contentPanel, false);
                    if (layout != null) {
                        if (!TextUtils.isEmpty(item.title)) {
                            TextView groupTextView = layout.findViewById(R.id.groupTitle);
                            if (groupTextView != null) {
                                groupTextView.setText(item.title);
                            }
                        }
                        if (item.items != null && item.items.size() > 0) {
                            LinearLayout group = layout.findViewById(R.id.parentPanel);
                            if (group != null) {
                                for (int j = 0; j < item.items.size(); j++) {
                                    // True only for the final item of the final group, so only
                                    // that single row loses its bottom gap.
                                    boolean isLastChild = isLast && j == item.items.size() - 1;
                                    ItemGroup.GroupItem childItem = item.items.get(j);
                                    addGroupItem(group, params, childItem, isInHorizontalMode, isLastChild);
                                }
                            }
                        }
                        View divider = layout.findViewById(R.id.divider);
                        if (divider != null) {
                            // The divider after the last group is hidden. The others get a bottom
                            // margin matching the row gap for the orientation.
                            if (isLast) {
                                divider.setVisibility(View.GONE);
                            } else {
                                LinearLayout.LayoutParams dividerParams = (LinearLayout.LayoutParams) divider.getLayoutParams();
                                dividerParams.bottomMargin =
                                        isInHorizontalMode ?
                                                mContext.getResources().getDimensionPixelSize(R.dimen.message_dialog_paired_item_vertical_padding_horizontal)
                                                : mContext.getResources().getDimensionPixelSize(R.dimen.message_dialog_paired_item_vertical_padding);
                                divider.setLayoutParams(dividerParams);
                                divider.setVisibility(View.VISIBLE);
                            }
                        }

                        contentPanel.addView(layout, params);
                    }
                }
            }
            if (tv != null) {
                int margin =
                        isInHorizontalMode ?
                                mContext.getResources().getDimensionPixelSize(R.dimen.message_dialog_permission_description_vertical_padding_horizontal)
                                : mContext.getResources().getDimensionPixelSize(R.dimen.message_dialog_permission_description_vertical_padding);
                if (mDescriptionItem != null) {
                    if (mDescriptionItem.mClickableTexts != null && mDescriptionItem.mClickableTexts.length > 0) {
                        // Each clickable text is matched only at its first occurrence in the
                        // description. For example, in "Read terms and terms" with "terms", the
                        // span covers characters 5 to 10. Texts that are not found (start -1) or
                        // are empty (start equal to end) are skipped by the check.
                        String fullText = String.valueOf(mDescriptionItem.mText);
                        Spannable result = new SpannableString(fullText);
                        int colorCode = mContext.getColor(R.color.message_dialog_description_clickable_text_color);
                        for (int i = 0; i < mDescriptionItem.mClickableTexts.length; i++) {
                            CharSequence clickableText = mDescriptionItem.mClickableTexts[i];
                            int start = fullText.indexOf(String.valueOf(clickableText));
                            int end = start + clickableText.length();
                            if (start > -1 && start < result.length() && end <= result.length() && start < end) {
                                result.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                result.setSpan(new ClickableTextSpan(mDescriptionItem.mText, clickableText, mDescriptionItem.mClickListener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                result.setSpan(new ForegroundColorSpan(colorCode), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        mDescriptionItem.mText = result;
                    }

                    tv.setText(mDescriptionItem.mText);
                    // LinkMovementMethod is what passes taps to the ClickableSpans, and the
                    // transparent highlight removes the colored press background on a link.
                    tv.setMovementMethod(LinkMovementMethod.getInstance());
                    tv.setHighlightColor(Color.TRANSPARENT);
                    tv.setPadding(tv.getPaddingLeft(), margin, tv.getPaddingRight(), margin);
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                    // Without a description, the vertical spacing moves onto the scroll view's
                    // bottom margin instead of the hidden text view.
                    ScrollView scrollView = view.findViewById(R.id.scrollView);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
                    params.bottomMargin = margin;
                }
            }
        }
        return view;
    }

    /**
     * Content precedence is the message text, then the title and message arrays (both non-empty),
     * then the adapter, then an icon. Without a check message, the view is returned only when one
     * of these produced content. Otherwise it returns null and setupContent hides the panel.
     */
    private View createWarningView(final ViewGroup parent) {
        View view = null;
        if (mWarningLayoutId > 0) {
            View warningView = mInflater.inflate(mWarningLayoutId, parent, false);
            mScrollView = warningView.findViewById(R.id.scrollView);
            mMessageView = warningView.findViewById(R.id.message);
            boolean isUseScroll = false;
            boolean hasIcon = false;
            boolean showView = true;

            if (mMessage != null && mMessage.length() > 0) {
                mMessageView.setText(mMessage);
                // TEXTVIEW_MAX_WIDTH, adjustTextAlignment and customizeTextViewLineFeed are
                // inherited from DialogController.
                adjustTextAlignment(mMessageView, mMessage, TEXTVIEW_MAX_WIDTH);
                mMessageView.setVisibility(View.VISIBLE);
                customizeTextViewLineFeed(mMessageView);
                isUseScroll = true;
            } else {
                mMessageView.setVisibility(View.GONE);
                ViewGroup panel = warningView.findViewById(R.id.contentPanel);
                // The unused message view is removed from the panel, so added rows or the icon
                // block fill the panel on their own.
                panel.removeView(mMessageView);

                if (mItemsTitle != null && mItemsTitle.length > 0
                        && mItemsMessage != null && mItemsMessage.length > 0) {
                    addGroupItems(panel);
                    isUseScroll = true;
                } else if (mPairedAdapter != null) {
                    addGroupItems(panel);
                    isUseScroll = true;
                } else if (mIconDrawable != null || mIconId != 0) {
                    setupIconView(panel);
                    // The icon block supplies its own spacing, which is why the scroll margins are
                    // zeroed and the no-checkbox branch below leaves them alone.
                    setScrollMargins(false, false);
                    hasIcon = true;
                    isUseScroll = true;
                }
            }

            mCheckBox = warningView.findViewById(android.R.id.checkbox);
            if (mCheckMessage != null && mCheckMessage.length() > 0) {
                mCheckBox.setText(mCheckMessage);
                mCheckBox.setChecked(mIsChecked);
                if (mCheckListener != null) {
                    mCheckBox.setOnCheckedChangeListener(mCheckListener);
                }
                mCheckBox.setVisibility(View.VISIBLE);
                // With a checkbox but no scrollable content, the spacer is suppressed and the
                // margins are zeroed so the checkbox alone forms the body.
                if (isUseScroll) {
                    setScrollMargins(true, false);
                } else {
                    mShowEmptySpace = false;
                    setScrollMargins(false, false);
                }
            } else {
                mCheckBox.setVisibility(View.GONE);
                if (!hasIcon) {
                    setScrollMargins(true, true);
                }
                showView = isUseScroll;
            }

            if (showView) {
                view = warningView;
            }

            // Height capping only matters when a checkbox competes with the scroll view for space,
            // so the listener is attached only in that case.
            if (view != null && mScrollView != null) {
                if (mCheckMessage != null && mCheckMessage.length() > 0) {
                    final ViewGroup buttonPanel = mWindow.findViewById(R.id.buttonPanel);
                    final ViewGroup.LayoutParams params = mScrollView.getLayoutParams();
                    view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            if (mTitleView != null) {
                                mTitleHeight = mTitleView.getMeasuredHeight();
                            } else {
                                mTitleHeight = 0;
                            }

                            if (buttonPanel != null) {
                                // The divider height is added to the button panel here, unlike
                                // setupCustomContent, which adds it separately.
                                mButtonPanelHeight = buttonPanel.getMeasuredHeight() + mButtonDividerHeight;
                            } else {
                                mButtonPanelHeight = 0;
                            }

                            if (mCheckBox != null) {
                                mCheckBoxHeight = mCheckBox.getMeasuredHeight();
                                // The measured checkbox height is raised to at least the default
                                // height, and its vertical margins are then added.
                                if (mCheckBoxHeight < mCheckBoxDefaultHeight) {
                                    mCheckBoxHeight = mCheckBoxDefaultHeight;
                                }
                                ViewGroup.MarginLayoutParams checkBoxParams = (ViewGroup.MarginLayoutParams) mCheckBox.getLayoutParams();
                                mCheckBoxHeight += checkBoxParams.topMargin + checkBoxParams.bottomMargin;
                            }

                            int maxHeight = mWindow.getDecorView().getMeasuredHeight();
                            int maxCheckHeight;
                            ViewGroup.MarginLayoutParams scrollParams = (ViewGroup.MarginLayoutParams) params;
                            final int scrollHeight = scrollParams.topMargin + scrollParams.bottomMargin;

                            if (mInHorizontalMode) {
                                maxCheckHeight = mMaxHorizontalHeight;
                            } else {
                                maxCheckHeight = mMaxHeight;
                            }

                            // Uses the smaller of the decor height and the orientation limit.
                            // Example: decor 1200, limit 1000, checkbox 80, title 100, buttons
                            // 152, margins 24 gives 1000 - 80 - 100 - 152 - 24 = 644.
                            if (maxHeight > maxCheckHeight) {
                                mScrollMaxHeight = maxCheckHeight - mCheckBoxHeight -
                                        mTitleHeight - mButtonPanelHeight - scrollHeight;
                            } else {
                                mScrollMaxHeight = maxHeight - mCheckBoxHeight -
                                        mTitleHeight - mButtonPanelHeight - scrollHeight;
                            }
                            // Shrinks the scroll view only when its first child is taller than the
                            // computed height, and skips the update when the height already
                            // matches, so a repeated layout pass does not set the same params
                            // again.
                            if (mScrollMaxHeight != 0 && params.height != mScrollMaxHeight
                                    && mScrollView.getChildAt(0).getHeight() > mScrollMaxHeight) {
                                params.height = mScrollMaxHeight;
                                mScrollView.setLayoutParams(params);
                            }
                        }
                    });
                }
            }
        }
        return view;
    }

    /**
     * Posted by updateEditorError and cancelled in onDismiss. It clears the error, which also
     * restores the normal editor background.
     */
    private final Runnable mClearErrorTask = new Runnable() {
        @Override
        public void run() {
            setEditorErrorMessage(null);
        }
    };

    /**
     * Rebuilds the paired content when the adapter reports a change. Type 1 swaps the summary view
     * found by id 4097 for a new one. Type 0 clears the rows inside the scroll view's contentPanel
     * and adds them again.
     */
    private class PairedItemObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            if (mPairedAdapter != null && mWindow != null) {
                ViewGroup panel = mWindow.findViewById(R.id.contentPanel);
                if (panel != null) {
                    if (mType == 1) {
                        View view = panel.findViewById(4097);
                        if (view != null) {
                            panel.removeView(view);
                        }
                        panel.addView(createPairedItemView(panel));
                        panel.setVisibility(View.VISIBLE);
                    } else if (mType == 0) {
                        ViewGroup contentPanel = panel.findViewById(R.id.scrollView).findViewById(R.id.contentPanel);
                        if (contentPanel != null) {
                            contentPanel.removeAllViews();
                            addGroupItems(contentPanel);
                        }
                    }
                }
            }
        }

        @Override
        public void onInvalidated() {
        }
    }

    public static class MessageParams extends DialogParams {

        public int mType;

        public PairedItemListAdapter mPairedAdapter;
        public CharSequence[] mItemsTitle;
        public CharSequence[] mItemsMessage;
        public int mItemHighlight;
        public List<ItemGroup> mGroupList;
        /**
         * Created up front so callers can fill mText and the link fields directly. apply()
         * forwards it only when mText is non-empty.
         */
        public ClickableItem mDescriptionItem = new ClickableItem();

        public boolean mIsDialogCenter;

        public CharSequence mEditorText;
        public CharSequence mEditorHint;
        public CharSequence mEditorPrompt;
        public CharSequence mEditorError;
        public TextWatcher mEditorWatcher;

        public CharSequence mCheckMessage;
        public boolean mIsChecked;
        public int mIconId;
        public Drawable mIcon;
        public CharSequence mIconMessage;
        public CharSequence mIconHint;
        public CompoundButton.OnCheckedChangeListener mCheckBoxListener;

        public MessageParams(Context context) {
            super(context);
        }

        /**
         * A groupId that is already present is ignored, so the first title given for an id is
         * kept.
         */
        public void addGroup(CharSequence title, int groupId) {
            if (mGroupList == null) {
                mGroupList = new ArrayList<>();
            }
            boolean needAdd = true;
            for (ItemGroup item : mGroupList) {
                if (item.groupId == groupId) {
                    needAdd = false;
                    break;
                }
            }
            if (needAdd) {
                mGroupList.add(new ItemGroup(title, groupId));
            }
        }

        /**
         * Items for an unknown groupId, or added before any group exists, are silently dropped.
         */
        public void addItemToGroup(int groupId, CharSequence title, CharSequence message, Drawable icon) {
            if (mGroupList != null) {
                for (ItemGroup item : mGroupList) {
                    if (item.groupId == groupId) {
                        item.addItem(title, message, icon);
                        break;
                    }
                }
            }
        }

        /**
         * Pushes every setting into the controller. The adapter is preferred over the arrays, and
         * the icon id over the drawable. The three-argument setIcon is used only when a hint is
         * set, so with a null hint the controller's existing hint is kept.
         */
        public void apply(MessageController dialog) {
            super.apply(dialog);

            dialog.setType(mType);
            if (mPairedAdapter != null) {
                dialog.setPairedItem(mPairedAdapter, mItemHighlight);
            } else {
                dialog.setPairedItems(mItemsTitle, mItemsMessage, mItemHighlight);
            }
            dialog.setGroupList(mGroupList);
            if (!TextUtils.isEmpty(mDescriptionItem.mText)) {
                dialog.setDescriptionItem(mDescriptionItem);
            }

            dialog.setEditorText(mEditorText);
            dialog.setEditorHint(mEditorHint);
            dialog.setEditorPromptMessage(mEditorPrompt);
            dialog.setEditorErrorMessage(mEditorError);
            dialog.setEditorTextWatcher(mEditorWatcher);

            dialog.setCheckMessage(mCheckMessage, mIsChecked);
            dialog.setOnCheckedChangeListener(mCheckBoxListener);
            dialog.setDialogCenter(mIsDialogCenter);
            if (mIconId != 0) {
                dialog.setIcon(mIconId);
            } else if (mIcon != null) {
                if (mIconHint != null) {
                    dialog.setIcon(mIcon, mIconMessage, mIconHint);
                } else {
                    dialog.setIcon(mIcon, mIconMessage);
                }
            }
        }
    }
}
