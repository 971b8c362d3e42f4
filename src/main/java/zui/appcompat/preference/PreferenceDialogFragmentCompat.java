/*
 * Follows the same flow for androidx fragments. The dialog is built from the preference's texts
 * and optional layout, the button press is remembered, and dismissal reports whether the positive
 * button closed the dialog. Subclasses supply onDialogClosed and may override the view, binding,
 * builder and keyboard hooks.
 */
package zui.appcompat.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.preference.DialogPreference;

import zui.app.MessageDialog;

/**
 * Shows the dialog of an androidx DialogPreference as a zui MessageDialog. The preference is found
 * by the "key" argument in the target fragment.
 */
public abstract class PreferenceDialogFragmentCompat extends DialogFragment
        implements DialogInterface.OnClickListener {

    protected CharSequence mDialogMessage;
    private int mWhichButtonClicked;

    public DialogPreference getPreference() {
        DialogPreference.TargetFragment fragment = (DialogPreference.TargetFragment) getTargetFragment();
        // requireArguments throws IllegalStateException when no arguments were set, instead of
        // returning null.
        return fragment.findPreference(requireArguments().getString("key"));
    }

    protected boolean needInputMethod() {
        return false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts as negative for each dialog built; only a positive-button click changes what
        // onDismiss reports.
        mWhichButtonClicked = DialogInterface.BUTTON_NEGATIVE;
        DialogPreference preference = getPreference();
        mDialogMessage = preference.getDialogMessage();
        MessageDialog.Builder builder = new MessageDialog.Builder(requireContext())
                .setTitle(preference.getDialogTitle())
                .setPositiveButton(preference.getPositiveButtonText(), this)
                .setNegativeButton(preference.getNegativeButtonText(), this);
        // requireContext throws if the fragment is not attached. The layout is inflated with no
        // parent, so its root layout params are dropped.
        View content = onCreateDialogView(requireContext());
        if (content != null) {
            onBindDialogView(content);
            builder.setView(content);
        } else {
            builder.setMessage(mDialogMessage);
        }
        onPrepareDialogBuilder(builder);
        Dialog dialog = builder.create();
        if (needInputMethod()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialog;
    }

    protected void onPrepareDialogBuilder(MessageDialog.Builder builder) {
    }

    protected View onCreateDialogView(Context context) {
        int layout = getPreference().getDialogLayoutResource();
        // A layout id of 0 means there is no custom view, which sends onCreateDialog down the
        // plain-message path.
        return layout == 0 ? null : LayoutInflater.from(context).inflate(layout, null);
    }

    protected void onBindDialogView(View view) {
        View messageView = view.findViewById(android.R.id.message);
        // The message is set only when the layout has a TextView with the id android.R.id.message
        // and the preference has a message. The view is then made visible, so a layout may hide it
        // by default.
        if (messageView instanceof TextView && mDialogMessage != null) {
            ((TextView) messageView).setText(mDialogMessage);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mWhichButtonClicked = which;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        onDialogClosed(mWhichButtonClicked == DialogInterface.BUTTON_POSITIVE);
    }

    public abstract void onDialogClosed(boolean positiveResult);
}
