/*
 * Builds and shows MessageDialog instances and records each one in a static WeakHashMap that holds
 * a list per Context. Before a new dialog is built, every still-showing dialog recorded for the
 * same Context is dismissed and the list is cleared, so the new dialog replaces earlier ones. When
 * the Context is a BaseActivity, the screen-off delay is suspended while a dialog is open and
 * restored on dismiss or on a failed show. clearDialogForContext dismisses and forgets all dialogs
 * for a Context.
 */
package com.syteza.clone.frame;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.syteza.clone.baselib.Utilities;
import com.syteza.clone.baselib.ZLog;
import com.syteza.clone.frame.mvp.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import zui.app.MessageDialog;
import zui.util.CommonUtils;

/**
 * 弹窗工具类
 */
public class MessageDialogUtil {
    private static final String TAG = "MessageDialogUtil";
    /**
     * Weak keys let an unreachable Context be collected together with its list. Lists are changed
     * in place, so the show, dismiss and clear paths all share the same list object.
     */
    private static final WeakHashMap<Context, List<MessageDialog>> contextMessageDialogWeakHashMap = new WeakHashMap<>();

    /**
     * 一个按钮的提示弹窗
     *
     * @param context         上下文
     * @param titleResId      标题
     * @param msgResId        信息
     * @param typeResId       弹窗样式
     * @param negativeResId   消极选项名字
     * @param onClickListener 消极选项事件
     * @return 弹窗
     */
    public static MessageDialog showOneButtonMessageDialog(Context context, int titleResId, int msgResId, int typeResId, int negativeResId, DialogInterface.OnClickListener onClickListener) {
        // Passes -1 for the positive button, which the > 0 check treats as absent, so only the
        // negative button appears.
        return showMessageDialog(context, titleResId, msgResId, typeResId, negativeResId, -1, onClickListener, null);
    }


    /**
     * 一个按钮的提示弹窗
     *
     * @param context         上下文
     * @param title           标题
     * @param msgResId        未使用
     * @param typeResId       弹窗样式
     * @param negativeResId   消极选项名字
     * @param onClickListener 消极选项事件
     * @return 弹窗
     */
    public static MessageDialog showOneButtonMessageDialog(Context context, String title, int msgResId, int typeResId, int negativeResId, DialogInterface.OnClickListener onClickListener) {
        // msgResId is not forwarded because -1 is passed for the message, so the dialog shows only
        // the title string and one negative button.
        return showMessageDialog(context, -1, title, -1, null, typeResId, negativeResId, null, -1, null, onClickListener, null);
    }

    /**
     * 弹窗工具类
     *
     * @param context          上下文
     * @param titleResId       标题
     * @param msgResId         信息
     * @param typeResId        弹窗样式
     * @param negativeResId    消极选项名字
     * @param positiveResId    积极选项名字
     * @param onClickListener  消极选项事件
     * @param onSelectListener 积极选项事件
     * @return 弹窗
     */
    public static MessageDialog showMessageDialog(Context context, int titleResId, int msgResId, int typeResId, int negativeResId, int positiveResId, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onSelectListener) {
        // Null strings fail the non-empty checks, so only the resource ids take effect.
        return showMessageDialog(context, titleResId, null, msgResId, null, typeResId, negativeResId, null, positiveResId, null, onClickListener, onSelectListener);
    }

    /**
     * 弹窗工具类
     *
     * @param context          上下文
     * @param titleResId       标题
     * @param title            标题String
     * @param msgResId         信息
     * @param msg              信息String
     * @param typeResId        弹窗样式
     * @param negativeResId    消极选项名字
     * @param negative         消极选项String
     * @param positiveResId    积极选项名字
     * @param positive         积极选项String
     * @param onClickListener  消极选项事件
     * @param onSelectListener 积极选项事件
     * @return 弹窗
     */
    public static MessageDialog showMessageDialog(Context context, int titleResId, String title, int msgResId, String msg, int typeResId, int negativeResId, String negative, int positiveResId, String positive, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onSelectListener) {
        // Returns null without building anything when the Activity is already going away, so
        // callers must handle a null dialog.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                //activity销毁的时候不显示
                ZLog.e(TAG, "isDestroyed or isFinishing.");
                return null;
            }
        }
        if (context instanceof BaseActivity) {
            BaseActivity absActivity = (BaseActivity) context;
            //弹窗的时候不息屏幕
            absActivity.setBrightnessAndDelay(false);
        }
        //回收，容错处理
        List<MessageDialog> dialogTemp = contextMessageDialogWeakHashMap.get(context);
        // Dismisses any earlier dialog still showing for this Context and empties the list, so the
        // new dialog becomes the only tracked one.
        if (dialogTemp != null) {
            ZLog.e(TAG, "dialogTemp.size:" + dialogTemp.size());
            for (MessageDialog messageDialog : dialogTemp) {
                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }
            }
            dialogTemp.clear();
        }

        MessageDialog.Builder builder = new MessageDialog.Builder(context);

        // Each string is applied after its resource counterpart and therefore wins when both are
        // given. Ids take effect only when > 0, and strings only when non-empty.
        if (titleResId > 0) builder.setTitle(titleResId);

        if (!TextUtils.isEmpty(title)) builder.setTitle(title);

        if (msgResId > 0) builder.setMessage(msgResId);

        if (!TextUtils.isEmpty(msg)) builder.setMessage(msg);

        // Only types 0 to 3 are forwarded; any other value keeps the builder's default type.
        if (typeResId == 0 ||
                typeResId == 1 ||
                typeResId == 2 ||
                typeResId == 3) {
            builder.setMessageDialogType(typeResId);
        }
        // Buttons follow the same rule as title and message: a non-empty label string overrides
        // the resource id for that button.
        if (positiveResId > 0) builder.setPositiveButton(positiveResId, onSelectListener);

        if (!TextUtils.isEmpty(positive)) builder.setPositiveButton(positive, onSelectListener);

        if (negativeResId > 0) builder.setNegativeButton(negativeResId, onClickListener);

        if (!TextUtils.isEmpty(negative)) builder.setNegativeButton(negative, onClickListener);

        //拦截所有按键
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes every key, including Back, so no key event closes the dialog; touching
                // outside still cancels it.
                return true;
            }
        });
        MessageDialog messageDialog = builder.create();
        //回收，容错处理
        List<MessageDialog> dialogs = contextMessageDialogWeakHashMap.get(context);
        // A new list is needed only the first time for this Context; otherwise the list emptied
        // above is reused.
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }
        dialogs.add(messageDialog);
        contextMessageDialogWeakHashMap.put(context, dialogs);
        messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //回收，容错处理
                List<MessageDialog> dialogsTemp = contextMessageDialogWeakHashMap.get(context);
                if (dialogsTemp != null) {
                    ZLog.e(TAG, "onDismiss.dialogsTemp.size:" + dialogsTemp.size());
                    for (MessageDialog messageDialog1 : dialogsTemp) {
                        // Matches only the dialog being dismissed, and it is dismissed again only
                        // if it still reports showing.
                        if (messageDialog1 != null && messageDialog == messageDialog1 && messageDialog1.isShowing()) {
                            ZLog.e(TAG, "onDismiss.remove:" + dialogsTemp.size());
                            messageDialog1.dismiss();
                            break;
                        }
                    }
                    // Drops the dialog from its Context's list whether or not it was found showing
                    // above.
                    dialogsTemp.remove(messageDialog);
                }
                if (context instanceof BaseActivity) {
                    BaseActivity absActivity = (BaseActivity) context;
                    //true-->息屏
                    absActivity.setBrightnessAndDelay(true);
                }
            }
        });
        //触摸外部关闭
        messageDialog.setCanceledOnTouchOutside(true);
        //非pad产品的平板设备上居中显示
        if (!CommonUtils.isPadProduct() && Utilities.isTabletDevice(context)) {
            messageDialog.setDialogCenter(true);
        }
        // A show() failure is logged rather than thrown. The dialog is no longer tracked, the
        // keep-screen-on request is undone and the dialog is still returned.
        try {
            messageDialog.show();
        } catch (Exception e) {
            ZLog.e(TAG, "dialog.show()", e);
            dialogs.remove(messageDialog);
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).setBrightnessAndDelay(true);
            }
        }
        return messageDialog;
    }

    /**
     * 清除指定的上下文的全部弹窗
     *
     * @param context 上下文
     */
    public static void clearDialogForContext(Context context) {
        // Dismisses every showing dialog for the Context, then removes its entry; for an unknown
        // Context only the remove runs.
        List<MessageDialog> messageDialogs = contextMessageDialogWeakHashMap.get(context);
        if (messageDialogs != null) {
            for (MessageDialog messageDialog : messageDialogs) {
                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }
            }
            messageDialogs.clear();
        }
        contextMessageDialogWeakHashMap.remove(context);
    }
}
