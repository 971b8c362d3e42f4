/*
 * Builds a time picker dialog from a theme-resolved layout with hour, minute and AM/PM wheels, all
 * wired to onValueChange, which keeps the am flag and the title text in step with the wheels. In
 * 12-hour mode the hour wheel holds 1–12 and the am flag holds the half of the day; getCurrentHour
 * joins the two into 0–23, and setHour splits a 0–23 value back into them. A click on button1
 * cancels, while a click on button2 passes the wheel values to the OnTimeSetListener and
 * dismisses. Wheel values, the 24-hour choice and am are kept across a save and restore of the
 * instance state.
 */
package zui.app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import zui.platform.R;
import zui.util.VibrationHelper;
import zui.widget.NumberPickerX;

public class TimePickerDialogX extends ActionDialog implements
        NumberPickerX.OnValueChangeListener {

    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onRestoreInstanceState.
     */
    private static final String HOUR = "hour";

    private static final String IS_24_HOUR = "is24hour";

    private static final String MINUTE = "minute";

    private static final String AM = "am";

    /**
     * Initialized after the superclass constructor has run, so it is the dialog's own context; it
     * serves inflation, strings and the locale.
     */
    private final Context context = getContext();

    private final Button positiveButton;

    private final Button negativeButton;

    private final NumberPickerX hourPicker;
    private final NumberPickerX amPmPicker;
    private final ImageView amPmDivider;
    private final NumberPickerX minutePicker;
    private final OnTimeSetListener listener;
    private final int initialHour;
    private final int initialMinute;
    private boolean is24Hour;
    /**
     * True for the first half of the day in 12-hour mode; setHour, an 11/12 crossing of the hour
     * wheel and the AM/PM wheel all change it.
     */
    private boolean am;
    private String[] amPmStrings;
    private Locale locale;
    private final TextView titleView;
    private VibrationHelper vibrationHelper;

    public TimePickerDialogX(Context context, int theme,
                             OnTimeSetListener listener, int hourOfDay, int minute,
                             boolean is24HourView) {

        super(context, BaseMessageDialog.resolveThemeAttr(context, theme, R.attr.actionDialogTheme, R.style.Theme_Zui_ActionDialog), true, true);
        setParentContext(context);
        this.listener = listener;
        this.initialHour = hourOfDay;
        this.initialMinute = minute;
        this.is24Hour = is24HourView;

        LayoutInflater inflater = LayoutInflater.from(this.context);
        final TypedValue typedValue = new TypedValue();
        // A theme may supply its own layout through timePickerDialogXLayout; a missing or zero
        // resource id falls back to the built-in layout.
        this.context.getTheme().resolveAttribute(R.attr.timePickerDialogXLayout, typedValue, true);
        int layoutResId = typedValue.resourceId;
        if (layoutResId <= 0) {
            layoutResId = R.layout.time_picker_dialog_x;
        }
        View mDialogView = inflater.inflate(layoutResId, null);
        setView(mDialogView);
        positiveButton = (Button) mDialogView.findViewById(android.R.id.button1);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancel();
            }

        });

        negativeButton = (Button) mDialogView.findViewById(android.R.id.button2);
        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener receives the raw hour wheel value, so in 12-hour mode hourOfDay is
                // 1–12 and the am argument carries the half of the day.
                if (TimePickerDialogX.this.listener != null) {
                    TimePickerDialogX.this.listener.onTimeSet(TimePickerDialogX.this,
                            hourPicker.getValue(), minutePicker.getValue(), isAmSelected());
                }
                dismiss();
            }

        });


        locale = this.context.getResources().getConfiguration().locale;

        hourPicker = (NumberPickerX) mDialogView.findViewById(R.id.hour);
        // The range depends on the mode: 0–23 with two-digit labels, or 1–12 with plain labels.
        if (this.is24Hour) {
            hourPicker.setMaxValue(23);
            hourPicker.setMinValue(0);
            hourPicker.setFormatter(NumberPickerX.getTwoDigitFormatter());
        } else {
            hourPicker.setMaxValue(12);
            hourPicker.setMinValue(1);
        }
        // setHour runs before the AM/PM wheel is looked up, so its sync step finds a null picker
        // and returns; the wheel is set from hourOfDay a few lines below instead.
        setHour(hourOfDay, false);
        hourPicker.setWrapSelectorWheel(true);
        hourPicker.setOnValueChangedListener(this);

        minutePicker = (NumberPickerX) mDialogView.findViewById(R.id.minutes);
        minutePicker.setMaxValue(59);
        minutePicker.setMinValue(0);
        minutePicker.setFormatter(NumberPickerX.getTwoDigitFormatter());
        minutePicker.setValue(initialMinute);
        minutePicker.setWrapSelectorWheel(true);
        minutePicker.setOnValueChangedListener(this);

        amPmPicker = (NumberPickerX) mDialogView.findViewById(R.id.ampm);
        initAmPmStrings();
        amPmPicker.setMaxValue(1);
        amPmPicker.setMinValue(0);
        amPmPicker.setDisplayedValues(amPmStrings);
        // Index 0 is AM and 1 is PM, the order of amPmStrings; hourOfDay 15 selects index 1.
        if (hourOfDay < 12) {
            amPmPicker.setValue(0);
        } else {
            amPmPicker.setValue(1);
        }
        amPmPicker.setVisibility(this.is24Hour ? View.GONE : View.VISIBLE);
        amPmPicker.setOnValueChangedListener(this);

        amPmDivider = (ImageView) mDialogView.findViewById(R.id.ampm_divider);
        amPmDivider.setVisibility(this.is24Hour ? View.GONE : View.VISIBLE);

        titleView = (TextView) mDialogView.findViewById(R.id.time_picker_dialog_title);

        vibrationHelper = new VibrationHelper(context);
    }

    public TimePickerDialogX(Context context,
                             OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {

        this(context, 0, listener, hourOfDay, minute, is24HourView);
    }

    /**
     * Builds the title from the given wheel values; in 24-hour mode the hour is padded to two
     * digits and the AM/PM text is empty.
     */
    private void updateTitle(int hour, int minute, boolean am) {
        String ampmString;
        if (is24Hour) {
            ampmString = "";
        } else if (isAmPmLocale()) {

            // For Chinese and English locales hour 12 gets its own word, midnight when am is set
            // and noon when it isn't; other hours use the plain AM or PM strings.
            ampmString = am ?
                    (hour == 12 ? context.getResources().getString(R.string.time_picker_dialog_x_midnight) :
                            context.getResources().getString(R.string.time_picker_dialog_x_am)) :
                    (hour == 12 ? context.getResources().getString(R.string.time_picker_dialog_x_noon) :
                            context.getResources().getString(R.string.time_picker_dialog_x_pm));

        } else {
            // Other locales reuse the two wheel labels.
            ampmString = am ? amPmStrings[0] : amPmStrings[1];
        }
        String titleString = is24Hour ?
                context.getResources().getString(R.string.time_picker_dialog_x_title, String.format("%02d", hour),
                        String.format("%02d", minute), ampmString) :
                context.getResources().getString(R.string.time_picker_dialog_x_title, String.format("%d", hour),
                        String.format("%02d", minute), ampmString);
        titleView.setText(titleString);
    }

    /**
     * Turns a 0–23 hour into the wheel's form: in 12-hour mode 0 becomes 12 with am set, 13
     * becomes 1 with am cleared, and 12 stays 12 with am cleared. It returns early when
     * getCurrentHour already equals the target.
     */
    private void setHour(int hour, boolean announce) {
        if (hour == getCurrentHour()) {
            return;
        }
        if (!is24HourView()) {
            if (hour >= 12) {
                am = false;
                if (hour > 12) {
                    hour -= 12;
                }
            } else {
                am = true;
                if (hour == 0) {
                    hour = 12;
                }
            }
            syncAmPmPicker();
        }
        hourPicker.setValue(hour);
    }

    private void initAmPmStrings() {
        amPmStrings = new String[2];
        amPmStrings[0] = context.getResources().getString(R.string.time_picker_dialog_x_am);
        amPmStrings[1] = context.getResources().getString(R.string.time_picker_dialog_x_pm);
    }

    /**
     * In 24-hour mode the half of the day comes from the hour itself; otherwise it comes from the
     * AM/PM wheel, not from the am field.
     */
    private boolean isAmSelected() {
        if (is24Hour) {
            return hourPicker.getValue() < 12;
        } else {
            return amPmPicker.getValue() == 0;
        }
    }

    /**
     * Only the languages zh and en match; a null locale or an empty language does not.
     */
    private boolean isAmPmLocale() {
        if (locale == null) {
            return false;
        }
        String language = locale.getLanguage();
        if (TextUtils.isEmpty(language)) {
            return false;
        } else {
            return language.equals("zh") || language.equals("en");
        }
    }

    /**
     * Moves the AM/PM wheel to match the am field (0 for AM, 1 for PM) and shows it, or hides it
     * in 24-hour mode; a null picker is skipped.
     */
    private void syncAmPmPicker() {
        if (is24HourView()) {
            if (amPmPicker != null) {
                amPmPicker.setVisibility(View.GONE);
            } else {
                return;
            }
        } else {
            int index = !am ? 1 : 0;
            if (amPmPicker != null) {
                amPmPicker.setValue(index);
                amPmPicker.setVisibility(View.VISIBLE);
            } else {
                return;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On a key press with this code while the minute wheel has focus, focus moves to the
        // positive button; the event is still passed on.
        if (event.getKeyCode() == 22 && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (minutePicker.hasFocus()) {
                positiveButton.requestFocus();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public boolean getAm() {
        return am;
    }

    /**
     * Only the two buttons of the inflated layout are returned; any other id gives null.
     */
    @Override
    public Button getButton(int whichButton) {
        switch (whichButton) {
            case BUTTON_POSITIVE:
                return positiveButton;
            case BUTTON_NEGATIVE:
                return negativeButton;
            default:
                return null;
        }
    }

    /**
     * Joins the wheel and am into 0–23 by taking the wheel value mod 12 and adding 12 in the
     * afternoon, so 12 with am gives 0, 12 without am gives 12, and 3 without am gives 15. In
     * 24-hour mode the wheel value is returned unchanged.
     */
    public int getCurrentHour() {
        int result = hourPicker.getValue();
        if (!is24HourView()) {
            boolean am = this.am;
            result = result % 12;
            if (!am) {
                result += 12;
            }
        }
        return result;
    }

    public int getCurrentMinute() {
        return minutePicker.getValue();
    }

    public boolean is24HourView() {
        return is24Hour;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is first drawn here, from whatever the wheels hold once construction is done.
        updateTitle(hourPicker.getValue(), minutePicker.getValue(), isAmSelected());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved hour is the raw wheel value, so it goes back onto the wheel directly; a
        // missing am entry keeps the current flag.
        int hour = savedInstanceState.getInt(HOUR);
        int minute = savedInstanceState.getInt(MINUTE);
        is24Hour = savedInstanceState.getBoolean(IS_24_HOUR);
        hourPicker.setValue(hour);
        minutePicker.setValue(minute);
        am = savedInstanceState.getBoolean(AM, am);
        syncAmPmPicker();
        updateTitle(hourPicker.getValue(), minutePicker.getValue(), isAmSelected());
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // Wheel values are stored as shown, not converted to 0–23, so a restore can put them back
        // unchanged.
        state.putInt(HOUR, hourPicker.getValue());
        state.putInt(MINUTE, minutePicker.getValue());
        state.putBoolean(IS_24_HOUR, is24Hour);
        state.putBoolean(AM, am);
        return state;
    }

    @Override
    public void onValueChange(NumberPickerX numberPicker, int oldVal, int newVal) {
        if (numberPicker == hourPicker) {
            if (!is24Hour) {
                // A crossing between 11 and 12 in either direction flips the half of the day: 11
                // AM scrolled to 12 becomes 12 PM, and 12 AM scrolled back to 11 becomes 11 PM.
                if (oldVal == 11 && newVal == 12 || oldVal == 12 && newVal == 11) {
                    am = !am;
                    syncAmPmPicker();
                }
            }
            updateTitle(newVal, minutePicker.getValue(), isAmSelected());
        } else if (numberPicker == minutePicker) {
            updateTitle(hourPicker.getValue(), newVal, isAmSelected());
        } else if (numberPicker == amPmPicker) {
            // Index 0 is AM.
            am = newVal == 0;
            updateTitle(hourPicker.getValue(), minutePicker.getValue(), isAmSelected());
        }
        // Every value change, whichever wheel it comes from, ends with a haptic pulse when the
        // helper exists.
        if (vibrationHelper != null) {
            vibrationHelper.startVibrationOrFail(2,
                    27, 27, 10, 10, 50, 50,
                    -1, true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sets the window height to the decor view's current laid-out height each time focus
        // changes.
        View view = mWindow.getDecorView();
        if (view != null) {
            WindowManager.LayoutParams layoutParams = mWindow.getAttributes();
            layoutParams.height = view.getHeight();
            mWindow.setAttributes(layoutParams);
        }
    }

    /**
     * Writes raw wheel values only, without converting from 0–23; am, the AM/PM wheel and the
     * title stay as they were.
     */
    public void updateTime(int hourOfDay, int minuteOfHour) {
        hourPicker.setValue(hourOfDay);
        minutePicker.setValue(minuteOfHour);
    }

    /**
     * The callback interface used to indicate the user has confirmed the chosen time.
     */
    public interface OnTimeSetListener {

        /**
         * @param view      the dialog that was confirmed
         * @param hourOfDay the selected hour picker value
         * @param minute    the selected minute
         * @param am        whether the selected time is before noon
         */
        void onTimeSet(TimePickerDialogX view, int hourOfDay, int minute, boolean am);
    }
}
