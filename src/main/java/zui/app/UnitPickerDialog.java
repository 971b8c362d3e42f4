/*
 * Shows a dialog with two number pickers, each labeled by a unit name from a UnitItem, plus cancel
 * and confirm buttons and a title line that echoes the current selection. The constructor inflates
 * the layout, wires the buttons and binds each UnitItem to its picker, and onCreate then writes
 * the first title. Every picker change rebuilds the title, triggers a vibration and informs the
 * optional value-change listener. Confirm passes both picker values to the set listener and
 * dismisses. Picker values survive state save and restore under two fixed bundle keys.
 */
package zui.app;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import zui.platform.R;
import zui.util.VibrationHelper;
import zui.widget.NumberPickerX;

public class UnitPickerDialog extends ActionDialog implements NumberPickerX.OnValueChangeListener {

	/**
	 * Describes one picker column: its unit label, starting value, bounds and display format; a
	 * negative min, max or value tells bindUnitItem to use its defaults.
	 */
	public static class UnitItem {
		public static final int DEFAULT_DIGIT_FORMAT = 0;
		public static final int TWO_DIGIT_FORMAT = 2;
		public static final int THREE_DIGIT_FORMAT = 3;

		public String unitName;
		public int value;
		public int minValue;
		public int maxValue;
		private int formatterType;

		/**
		 * Leaves both bounds at -1, so the picker range becomes 0 to 100.
		 */
		public UnitItem(String unitName, int defiveValue) {
			this(unitName, defiveValue, -1, -1);
		}

		public UnitItem(String unitName, int defiveValue, int minValue,
				int maxValue) {

			this.unitName = unitName;
			this.value = defiveValue;
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.formatterType = DEFAULT_DIGIT_FORMAT;
		}

		public int getFormaterType() {
			return formatterType;
		}

		public void setFormaterType(int formatterType) {
			this.formatterType = formatterType;
		}

	}

	/**
	 * Receives the values of the first and second picker, in that order, when confirm is clicked.
	 */
	public interface OnUnitSetListener {
		public void onUnitSet(UnitPickerDialog picker, int hours, int minites);
	}

	public interface OnUnitValueChangeListenter {
		public void onUnitValueChange(UnitPickerDialog picker, int selectValue1,
				int selectValue2);

		/**
		 * Returning null makes updateTitle fall back to the default value-plus-unit text.
		 */
		public String getCustomizedTitle(UnitPickerDialog picker,
				int selectValue1, String selectUnitName1, int selectValue2,
				String selectUnitName2);
	}

	private Context context = getContext();
	private NumberPickerX valuePicker1;
	private NumberPickerX valuePicker2;
	private String unitName1;
	private String unitName2;
	private final Button cancelButton;
	private final Button confirmButton;
	private OnUnitSetListener setListener;
	private TextView titleView;
	private OnUnitValueChangeListenter valueChangeListener;
	private VibrationHelper vibrationHelper;

	public UnitPickerDialog(Context context, int themeId,
			OnUnitSetListener listener, UnitItem unit1, UnitItem unit2) {
		// With themeId 0, as the four-argument constructor passes, resolveThemeAttr looks up
		// actionDialogTheme in the context theme and falls back to Theme_Zui_ActionDialog; an ID
		// at or above 0x1000000 is used as given.
		super(
				context,
				BaseMessageDialog.resolveThemeAttr(context, themeId, R.attr.actionDialogTheme,
						R.style.Theme_Zui_ActionDialog), true, true);
		setParentContext(context);
		this.setListener = listener;

		// The context field is set from getContext() during field initialization, which runs after
		// the super call, so it is ready here.
		View viewLayout = LayoutInflater.from(this.context).inflate(
				R.layout.unit_picker_dialog, null);

		cancelButton = (Button) viewLayout.findViewById(android.R.id.button1);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		// Reads both pickers at click time so the listener gets the values on screen, then
		// dismisses even when no listener is set.
		confirmButton = (Button) viewLayout.findViewById(android.R.id.button2);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UnitPickerDialog.this.setListener != null) {
					UnitPickerDialog.this.setListener.onUnitSet(
							UnitPickerDialog.this, valuePicker1.getValue(),
							valuePicker2.getValue());
				}
				dismiss();
			}
		});

		titleView = (TextView) viewLayout.findViewById(android.R.id.title);
		initPickers(viewLayout, unit1, unit2);

		setView(viewLayout);
		vibrationHelper = new VibrationHelper(context);
	}

	public UnitPickerDialog(Context context, OnUnitSetListener listener,
			UnitItem unit1, UnitItem unit2) {
		this(context, 0, listener, unit1, unit2);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			// Pressing right while the second picker has focus moves focus to the cancel button;
			// the event still goes on to the superclass.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (valuePicker2.hasFocus()) {
					cancelButton.requestFocus();
				}
			}
			break;
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public Button getButton(int whichButton) {
		// Returns this dialog's own inflated buttons rather than asking the controller, so callers
		// of getButton reach the confirm and cancel views.
		switch (whichButton) {
		case BUTTON_POSITIVE:
			return confirmButton;
		case BUTTON_NEGATIVE:
			return cancelButton;
		default:
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pickers already hold their bound values from the constructor, so the first title
		// reflects the UnitItem starting values.
		updateTitle(valuePicker1.getValue(), valuePicker2.getValue());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The keys match those written in onSaveInstanceState; a missing key reads as 0.
		int unit1Value = savedInstanceState.getInt("unit1_value"), unit2Value = savedInstanceState
				.getInt("unit2_value");
		valuePicker1.setValue(unit1Value);
		valuePicker2.setValue(unit2Value);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle result = super.onSaveInstanceState();
		result.putInt("unit1_value", valuePicker1.getValue());
		result.putInt("unit2_value", valuePicker2.getValue());
		return result;
	}

	@Override
	public void onValueChange(NumberPickerX picker, int oldVal, int newVal) {
		// Takes the other picker's value from getValue and the firing picker's value from newVal;
		// events from any other picker change nothing.
		int value1 = valuePicker1.getValue();
		int value2 = valuePicker2.getValue();
		boolean changed = false;

		if (picker == valuePicker1) {
			value1 = newVal;
			changed = true;
		} else if (picker == valuePicker2) {
			value2 = newVal;
			changed = true;
		}

		if (changed) {
			updateTitle(value1, value2);
			if (null != vibrationHelper) {
				vibrationHelper.startVibrationOrFail(2, 27, 27, 10, 10, 50, 50, -1,
						true);
			}

			if (valueChangeListener != null) {
				valueChangeListener.onUnitValueChange(this, value1, value2);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		View view = mWindow.getDecorView();
		if (view != null) {
			WindowManager.LayoutParams lp = mWindow.getAttributes();
			// Pins the window height to the decor view's current height after the superclass has
			// handled the focus change.
			lp.height = view.getHeight();
			mWindow.setAttributes(lp);
		}
	}

	public void setOnUnitValueChangeListenter(OnUnitValueChangeListenter listener) {
		valueChangeListener = listener;
	}

	private void bindUnitItem(UnitItem unit, NumberPickerX np, TextView tvUnit) {
		if (unit == null)
			return;

		int minValue = unit.minValue;
		// Negative bounds become 0 and 100; for example UnitItem("min", 5) gives a range of 0 to
		// 100 with 5 selected, while a negative value leaves the picker's own default.
		np.setMinValue(minValue < 0 ? 0 : minValue);

		int maxValue = unit.maxValue;
		np.setMaxValue(maxValue < 0 ? 100 : maxValue);

		int value = unit.value;
		if (value >= 0) {
			np.setValue(value);
		}

		// Formats other than TWO_DIGIT_FORMAT and THREE_DIGIT_FORMAT leave the picker's formatter
		// unchanged.
		switch (unit.getFormaterType()) {
		case UnitItem.TWO_DIGIT_FORMAT:
			np.setFormatter(NumberPickerX.getTwoDigitFormatter());
			break;
		case UnitItem.THREE_DIGIT_FORMAT:
			np.setFormatter(NumberPickerX.getThreeDigitFormatter());
			break;
		default:
			break;
		}

		tvUnit.setText(unit.unitName);

	}

	private void initPickers(View viewLayout, UnitItem unit1, UnitItem unit2) {
		valuePicker1 = (NumberPickerX) viewLayout.findViewById(R.id.value1);
		valuePicker1.setOnValueChangedListener(this);
		TextView tvUnit1 = (TextView) viewLayout.findViewById(R.id.unit1);
		// Unit names are kept so updateTitle can build titles without the UnitItems.
		unitName1 = unit1.unitName;
		bindUnitItem(unit1, valuePicker1, tvUnit1);

		valuePicker2 = (NumberPickerX) viewLayout.findViewById(R.id.value2);
		valuePicker2.setOnValueChangedListener(this);
		TextView tvUnit2 = (TextView) viewLayout.findViewById(R.id.unit2);
		unitName2 = unit2.unitName;
		bindUnitItem(unit2, valuePicker2, tvUnit2);
	}

	private void updateTitle(int selectValue1, int selectValue2) {
		StringBuilder sb = new StringBuilder();
		String customizedTitle = null;
		if (valueChangeListener != null) {
			customizedTitle = valueChangeListener.getCustomizedTitle(this,
					selectValue1, unitName1, selectValue2, unitName2);
		}

		// The default title joins values and units with no separators, so 3 "h" and 20 "min" give
		// "3h20min".
		if (customizedTitle == null) {
			sb.append(selectValue1).append(unitName1);
			sb.append(selectValue2).append(unitName2);
		} else {
			sb.append(customizedTitle);
		}
		titleView.setText(sb.toString());
	}

}
