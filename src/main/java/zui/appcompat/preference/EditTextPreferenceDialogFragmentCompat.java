/*
 * Dialog fragment that edits an androidx EditTextPreference's text inside a zui MessageDialog,
 * built on PreferenceDialogFragmentCompat. onCreate picks the starting text, from saved state
 * after recreation or else from the preference, and inflates the editor layout once.
 * onCreateDialogView fills that view with the text and the optional message, and onBindDialogView
 * then takes the EditText from the bound view, fills it and moves the caret. When the dialog
 * closes with a confirm, the typed value passes the preference's change listener before setText.
 */
package zui.appcompat.preference;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import zui.app.MessageDialog;
import zui.platform.R;

public class EditTextPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
	/**
	 * Same key string as EditTextPreferenceDialogFragment, so both read and write one entry.
	 */
	private static final String SAVE_STATE_TEXT = "EditTextPreferenceDialogFragment.text";

	private EditText editText;
	private CharSequence text;
	private View dialogView;

	private androidx.preference.EditTextPreference getEditTextPreference(){
		// The cast throws ClassCastException if the preference is not an EditTextPreference.
		return (androidx.preference.EditTextPreference) getPreference();
	}

	public static EditTextPreferenceDialogFragmentCompat newInstance(String key) {
		final EditTextPreferenceDialogFragmentCompat fragment = new EditTextPreferenceDialogFragmentCompat();
		final Bundle b = new Bundle(1);
		// The preference key is stored under the argument name "key".
		b.putString("key", key);
		fragment.setArguments(b);
		return fragment;
	}

	public EditText getEditText() {
		return editText;
	}

	@Override
	protected boolean needInputMethod() {
		// We want the input method to show, if possible, when dialog is displayed
		return true;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// Replaces the EditText found in onCreate with the one in the view being bound.
		editText = view.findViewById(android.R.id.edit);
		editText.requestFocus();

		if (editText == null) {
			throw new IllegalStateException("Dialog view must contain"
					+ " an EditText with id @android:id/edit");
		}

		// Uses the text chosen in onCreate; a null text leaves the field empty.
		editText.setText(text);

		// Place cursor at the end
		editText.setSelection(editText.getText().length());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null bundle means a fresh start, so the preference's text is read; otherwise the text
		// saved by onSaveInstanceState is used.
		text = savedInstanceState == null ? getEditTextPreference().getText() : savedInstanceState.getCharSequence(SAVE_STATE_TEXT);



		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root; the same view object is returned later by onCreateDialogView.
		dialogView = inflater.inflate(R.layout.message_dialog_editor, null, false);
		editText = (EditText) dialogView.findViewById(android.R.id.edit);
	}

	@Override
	protected View onCreateDialogView(Context context) {

		if (text != null) {
			editText.setText(text);
		}
		TextView DiaLogMessageView = (TextView) dialogView.findViewById(android.R.id.hint);
		View DiaLogMessageEmptyView = dialogView.findViewById(android.R.id.empty);
		// A non-empty message shows the hint view and hides the empty view, and no message does
		// the reverse, so exactly one of the two is visible.
		if (!TextUtils.isEmpty(mDialogMessage)) {
			DiaLogMessageView.setText(mDialogMessage);
			DiaLogMessageView.setVisibility(View.VISIBLE);
			DiaLogMessageEmptyView.setVisibility(View.GONE);
		}else {
			DiaLogMessageView.setVisibility(View.GONE);
			DiaLogMessageEmptyView.setVisibility(View.VISIBLE);
		}
		return dialogView;
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
		// Only a confirm writes the value, and only if callChangeListener returns true.
		if (positiveResult) {
			String value = editText.getText().toString();
			if (getEditTextPreference().callChangeListener(value)) {
				getEditTextPreference().setText(value);
			}
		}
	}

	@Override
	protected void onPrepareDialogBuilder(MessageDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.setDialogCenter(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the text chosen in onCreate, not the EditText's current content.
		outState.putCharSequence(SAVE_STATE_TEXT, text);
	}

}
