/*
 * Builds and runs an action dialog on top of DialogController. The constructor reads layouts and
 * size limits from the actionDialogStyle theme attributes and from dimension resources.
 * ActionParams.apply copies builder settings into the controller before DialogParams.apply runs.
 * When only a MenuAdapter is given, apply fills a MenuBuilder and makes the controller both the
 * click listener and the source of the list adapter. Clicks then go to onClick, and postStop lets
 * the menu list adapter tidy up after dismissal.
 */
package com.syteza.internal.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syteza.internal.menu.MenuBuilder;

import zui.app.ActionDialog;
import zui.platform.R;
import zui.widget.ZuiMenuListAdapter;

public class ActionController extends DialogController implements DialogInterface.OnClickListener {

    private int allowedHorizontalMaxWidth; // action dialog max width
    private int messageTitleAppearance;
    /**
     * Static, so every new controller overwrites the value that all instances share.
     */
    private static int messageTitleWidth;
    private int centerDialogMaxHeight;
    private int centerDialogMaxHorizontalHeight;
    protected int mOptionListLayout;
    protected int mOptionListitemLayout;
    private int centerDialogWidth;
    private ZuiMenuListAdapter menuListAdapter;
    private MenuBuilder menu;
    /**
     * Stays 0 unless setDialogCenter(true) is called.
     */
    private int dialogCenterMaxHeight;
    private ActionDialog.MenuAdapter menuAdapter;
	/**
	 * Static like the next field, so the getters return whatever the most recently constructed
	 * controller read.
	 */
	private static int allowedMaxHeight;
	private static int allowedMaxHorizontalHeight;
	
    public boolean mShowTitleDivider;
    public boolean mMessageTitle;

    public ActionController(Context context, DialogInterface di, Window window, boolean isTopButtonVersion){
        super(context, di, window);

        // With a null attribute set, values come only from the theme style. The array must be
        // recycled, which happens only after its last read.
        TypedArray a = context.obtainStyledAttributes(null, R.styleable.ActionDialog, R.attr.actionDialogStyle, 0);
        // isTopButtonVersion selects both the attribute and its fallback layout.
        mLayout = a.getResourceId(isTopButtonVersion ? R.styleable.ActionDialog_topButtonLayout : R.styleable.ActionDialog_android_layout,
                isTopButtonVersion ? R.layout.action_dialog_top_button : R.layout.action_dialog);
        mListItemLayout = a.getResourceId(R.styleable.ActionDialog_listItemLayoutX, R.layout.select_dialog_item_center_alignment);

        mListDivider = a.getDrawable(R.styleable.ActionDialog_android_listDivider);

        // Falls back to 1080 pixels when the style leaves this attribute unset.
        allowedHorizontalMaxWidth = a.getDimensionPixelSize(
                R.styleable.ActionDialog_dialogMinWidthMajor, 1080);
        
		messageTitleAppearance = a.getResourceId(
				R.styleable.ActionDialog_messageTitleTextAppearance,
				R.style.TextAppearance_Zui_ActionDialogMessageTitle);
		messageTitleWidth = a.getDimensionPixelSize(
				R.styleable.ActionDialog_messageTitleWidth, context
						.getResources().getDimensionPixelSize(
								R.dimen.action_dialog_message_title_width_zui));
		centerDialogMaxHeight = context.getResources().getDimensionPixelSize(
				R.dimen.center_dialog_max_height_zui);
		centerDialogMaxHorizontalHeight = context.getResources()
				.getDimensionPixelSize(R.dimen.center_dialog_max_height_zui_horizontal);
		centerDialogWidth = context.getResources()
				.getDimensionPixelSize(
						R.dimen.center_dialog_width_zui);
		mOptionListLayout = R.layout.select_dialog_option_zui;
		mOptionListitemLayout = R.layout.select_dialog_item_option_zui;
		// Created here, before apply can run, so the menu path in ActionParams.apply always has an
		// adapter to fill.
		menuListAdapter = new ZuiMenuListAdapter(context, mListItemLayout);
		a.recycle();
		mDisableAutoVerticalBtn = false;
		allowedMaxHeight = context.getResources()
				.getDimensionPixelSize(R.dimen.action_dialog_max_height_zui);
		allowedMaxHorizontalHeight = context.getResources()
				.getDimensionPixelSize(
                		R.dimen.action_dialog_max_height_zui_horizontal);
    }

    public int getAllowedHorizontalMaxWidth() {
        return allowedHorizontalMaxWidth;
    }

    @Override
    public void installContent() {
        super.installContent() ;

        // Runs after super.installContent so that the panels and mMessageView already exist.
        final ViewGroup parent = (ViewGroup) mWindow.findViewById(R.id.parentPanel);
        ViewGroup contentPanel = (ViewGroup) parent.findViewById(R.id.contentPanel) ;
        View emptyView = contentPanel.findViewById(android.R.id.empty);

        // A null or zero-length message takes the else branch, which hides the message view and
        // detaches it from parentPanel.
        if (mMessage != null && mMessage.length()>0) {
            mMessageView.setText(mMessage);

			adjustTextAlignment(mMessageView,
					mMessage, TEXTVIEW_MAX_WIDTH);
            mMessageView.setVisibility(View.VISIBLE);
            // With no title, the message gets the title minimum height. With a title, the empty
            // view inside contentPanel is made visible.
            if (TextUtils.isEmpty(mTitle)) {
                mMessageView.setMinHeight(mContext.getResources().getDimensionPixelSize(R.dimen.action_dialog_title_min_height_zui));
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            customizeTextViewLineFeed(mMessageView);
        } else {
            mMessageView.setVisibility(View.GONE);
            parent.removeView(mMessageView);
        }
    }

	@Override
	public void onClick(DialogInterface dialog, final int which) {
        // Both fields are set only on the MenuAdapter path of ActionParams.apply, so other lists
        // do nothing here.
        if (menuAdapter != null && menu != null) {
            // Positions at or beyond the shown list are ignored.
            if (which < menuListAdapter.getCount()) {
                // A true result means the adapter handled the item itself, and the dialog is shown
                // again through mHandler after 10 ms.
                if (menuListAdapter.onItemSelected(which)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ActionDialog)mDialogInterface).show();
                        }
                    }, 10);

                } else {
                    // The list position is turned into a menu id, and the matching MenuItem is
                    // passed to the MenuAdapter.
                    menuAdapter.onActionDialogItemSelected(menu.findItem(menuListAdapter.getMenuId(which)));
                }
            }
        }
	}

	public void postStop() {
        if (menuAdapter != null && menu != null && menuListAdapter != null) {
            menuListAdapter.onDismiss();
        }
	}
	
	/**
	 * Passing false leaves the previous value in place.
	 */
	public void setDialogCenter(boolean isDialogCenter) {
	    if(isDialogCenter) {
	        this.dialogCenterMaxHeight = this.centerDialogMaxHeight;
	    }
	}
	
    @Override
    protected void setupTitle(ViewGroup topPanel) {
        super.setupTitle(topPanel);
        if (!TextUtils.isEmpty(mTitle)) {
            if (mTitleView != null) {
                // In message-title mode the title goes through the same line-feed handling as the
                // message, instead of being capped at the resource line count.
                if (mMessageTitle) {
                    customizeTextViewLineFeed(mTitleView);
                } else {
                    mTitleView.setMaxLines(mContext.getResources().getInteger(R.integer.action_dialog_title_max_lines));//limit title line of action dialog
                }
                if (mShowTitleDivider && mTitleDivider != null) {
                    mTitleDivider.setVisibility(View.VISIBLE);
                }
            }
        }
    }

	@Override
	public int getAllowedMaxHeight() {
		return allowedMaxHeight;
	}
	
	@Override
	public int getAllowedMaxHorizontalHeight() {
		return allowedMaxHorizontalHeight;
	}
	
	public int getCenterDialogMaxHeight() {
		return centerDialogMaxHeight;
	}
	
	public int getCenterDialogMaxHorizontalHeight() {
		return centerDialogMaxHorizontalHeight;
	}
	
	public int getCenterDialogWidth() {
		return centerDialogWidth;
	}

    public static class ActionParams extends DialogParams {
		public CharSequence[] mOptionItems;
		public boolean mMessageTitle = false;
		public ActionDialog.MenuAdapter mMenuAdapter;
		public boolean mIsDialogCenter;
		public ActionController mDialog;
		public View mAttachedView;

        public ActionParams(Context context) {
            super(context);
            // Action dialogs are cancelable unless the caller changes this after construction.
            mCancelable = true;
        }

        public void apply(ActionController dialog) {
			// menuAdapter must be copied before the menu path below calls onCreateActionDialog on
			// it.
			dialog.mMessageTitle = this.mMessageTitle;
            dialog.menuAdapter = this.mMenuAdapter;
			dialog.setDialogCenter(mIsDialogCenter);
            // The menu is built only when no items and no adapter were supplied. It then sets
            // mAdapter, so the option-item branch below is skipped.
            if (mItems == null && mAdapter == null && mMenuAdapter != null) {
                dialog.menu = new MenuBuilder(mContext);
                dialog.menuAdapter.onCreateActionDialog(dialog.menu, mAttachedView);
                dialog.menuListAdapter.initMenu(dialog.menu);
                mOnClickListener = dialog;
                mAdapter = dialog.menuListAdapter;
            }
            // Option items need the absence of any adapter. They get their own inflated ListView
            // and an ArrayAdapter that binds each entry to android.R.id.text1.
            if (mOptionItems != null && mAdapter == null) {
                ListView listView = (ListView) mInflater.inflate(dialog.mOptionListLayout
                        , null);
                dialog.mListView = listView;

                final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mContext,
                        dialog.mOptionListitemLayout, android.R.id.text1, mOptionItems);
                dialog.mAdapter = adapter;
                
                dialog.mShowTitleDivider = true;
                // Kept so that the anonymous listener can reach the controller's dialog interface.
                this.mDialog = dialog;
                // Without a click listener, no item listener is attached and taps on options do
                // nothing. With one, the tapped position is forwarded and the dialog is then
                // dismissed.
                if (mOnClickListener != null) {
                	final ListView mMylListView = listView;
                	mMylListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                		@Override
                		public void onItemClick(AdapterView<?> parent,
                				View view, int position, long id) {
                			mOnClickListener.onClick(mDialog.mDialogInterface, position);
                			mDialog.mDialogInterface.dismiss();
                		}
                	});
                }
            }

            // Called last so that the base class sees the adapter and click listener chosen above.
            super.apply(dialog);
        }
    }
}
