/*
 * Dialog fragment that edits an androidx EditTextPreference's text inside a zui MessageDialog.
 * onCreate picks the starting text and inflates the editor layout once; onCreateDialogView fills
 * that view and returns it; onDialogClosed writes a confirmed value back through the preference's
 * change listener. onCreate must run before onCreateDialogView, which uses the view and EditText
 * made there.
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

public class EditTextPreferenceDialogFragment extends PreferenceDialogFragment {
	/**
	 * Bundle key for the text across recreation; the Compat variant uses the same string.
	 */
	private static final String SAVE_STATE_TEXT = "EditTextPreferenceDialogFragment.text";

	private EditText editText;
	private CharSequence text;
	private View dialogView;

	private androidx.preference.EditTextPreference getEditTextPreference(){
		// The cast throws ClassCastException if the preference is not an EditTextPreference.
		return (androidx.preference.EditTextPreference) getPreference();
	}

	/**
	 * The preference key is stored under the argument name "key".
	 */
	public static EditTextPreferenceDialogFragment newInstance(String key) {
		final EditTextPreferenceDialogFragment fragment = new EditTextPreferenceDialogFragment();
		final Bundle b = new Bundle(1);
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null bundle means a fresh start, so the preference's stored text is used; after
		// recreation the saved text is used instead.
		text = savedInstanceState == null ? getEditTextPreference().getText() : savedInstanceState.getCharSequence(SAVE_STATE_TEXT);



		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null root and not attached here; onCreateDialogView hands it to the
		// dialog.
		dialogView = inflater.inflate(R.layout.message_dialog_editor, null, false);
		editText = (EditText) dialogView.findViewById(android.R.id.edit);
	}

	@Override
	protected View onCreateDialogView(Context context) {

		// A null text leaves whatever the layout already put in the field.
		if (text != null) {
			editText.setText(text);
		}
		TextView DiaLogMessageView = (TextView) dialogView.findViewById(android.R.id.hint);
		View DiaLogMessageEmptyView = dialogView.findViewById(android.R.id.empty);
		// A non-empty message shows the hint view and hides the empty view; with no message the
		// empty view shows instead, so exactly one of the two is visible.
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
		// Cancel leaves the preference unchanged; on confirm, a change listener returning false
		// vetoes the value and setText is skipped.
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
		// Saves the text chosen in onCreate, not what is currently typed in the EditText.
		outState.putCharSequence(SAVE_STATE_TEXT, text);
	}

}
