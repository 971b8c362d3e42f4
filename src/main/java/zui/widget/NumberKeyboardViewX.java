/*
 * Provides an on-screen numeric keypad that inflates its key layout into itself, sends key clicks
 * to registered listeners, and enables or disables keys by the length of a bound EditText.
 * Construction reads the min and max length attributes, inflates the layout, collects the key
 * views and runs a first status pass. Each click goes through onButtonClick, which hands it to the
 * digit, delete or done handler, then fires haptic feedback and recomputes key states. The length
 * limits, the bound EditText and the key list are shared state read by updateKeyboardViewStatus,
 * which every setter and click calls again.
 */
package zui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import zui.platform.R;

public class NumberKeyboardViewX extends RelativeLayout implements IKeyboardViewX{

    /**
     * Holds the key views found in the inflated layout; updateKeyboardViewStatus enables or
     * disables only these, so an id absent from the layout is left out without error.
     */
    private final List<View> keyButtonViews = new ArrayList<>();

    /**
     * Digit keys are told apart from delete and done only by id, so any other id added here is
     * handled as a character key.
     */
    private static final int[] keyButtonIds = new int[]{
            R.id.num_0,R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4,
            R.id.num_5,R.id.num_6, R.id.num_7, R.id.num_8, R.id.num_9,
            R.id.num_delete,R.id.num_done
    };

    private Context context;
    private ImageButton doneButton;
    private ImageButton deleteButton;
    private EditText boundEditText = null;
    /**
     * Integer.MAX_VALUE marks "no explicit max". initView overwrites it with the attribute value,
     * which keeps this sentinel when the attribute is absent.
     */
    private int editTextMaxLength = Integer.MAX_VALUE;
    /**
     * Zero means no minimum; negative values passed to the setter are stored as 0.
     */
    private int editTextMinLength = 0;
    private OnKeyDeletePressListener onKeyDeletePressListener= null;
    private OnKeyDonePressListener onKeyDonePressListener = null;
    private OnKeyCharPressListener onKeyCharPressListener = null;
    private OnKeyPressHapticFeedbackListener onKeyPressHapticFeedbackListener = null;
    private OnKeyPressPlaySoundEffectListener onKeyPressPlaySoundEffectListener = null;

    public NumberKeyboardViewX(Context context) {
        this(context, null);
    }

    public NumberKeyboardViewX(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberKeyboardViewX(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    /**
     * Must run after inflateKeyboardLayout, because findViewById only sees the keys once the
     * layout is inflated into this view; clearing first keeps a repeated call from adding the same
     * keys twice.
     */
    private void initKeyboardButtonViews() {
        keyButtonViews.clear();

        for (int i = 0; i < keyButtonIds.length; i++) {
            View button = findViewById(keyButtonIds[i]);
            if(null != button) {
                keyButtonViews.add(button);
            }
        }

        Log.i("NumberKeyboardView", "initKeyboardButtonViews: mNumberKeyboardButtonViews size " + keyButtonViews.size());

        for (View button : keyButtonViews) {
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClick(v);
                }
            });
        }

        // Done and delete are kept in their own fields because updateKeyboardViewStatus toggles
        // them individually; both ids must be present in the layout for these casts and calls to
        // work.
        doneButton = (ImageButton) findViewById(R.id.num_done);
        doneButton.setContentDescription(context.getResources().getText(R.string.keyboardviewx_done));
        deleteButton = (ImageButton) findViewById(R.id.num_delete);
        deleteButton.setContentDescription(context.getResources().getText(R.string.keyboardx_view_key_delete_text));
    }

    private void inflateKeyboardLayout(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing this as the root attaches the inflated keys as children of the keyboard view.
        inflater.inflate(R.layout.number_keyboard_view, this);
    }

    /**
     * Order matters: attributes are read before inflation, keys are wired after it, and the first
     * status pass runs with no bound EditText, so it only enables every key.
     */
    private void initView(Context context, AttributeSet attrs, int defStyleAttr) {
        this.context = context;
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.NumberKeyboardViewX, defStyleAttr, 0);
        // The defaults match the fields: 0 for no minimum and Integer.MAX_VALUE, the no-max
        // marker, for the maximum.
        editTextMinLength = typedArray.getInteger(R.styleable.NumberKeyboardViewX_number_editTextMinLength, 0);
        editTextMaxLength = typedArray.getInteger(R.styleable.NumberKeyboardViewX_number_editTextMaxLength, Integer.MAX_VALUE);
        typedArray.recycle();

        inflateKeyboardLayout(context);
        initKeyboardButtonViews();
        updateKeyboardViewStatus();
    }
    
    private void handleNumberButtonClick(View current) {
        if(null == current) return;
        try {
            // The character sent to the listener is the key view's tag turned into a string, not
            // anything derived from its id, so each key's tag in the layout decides what is typed.
            String tag = String.valueOf(current.getTag());
            if(null != onKeyCharPressListener) {
                onKeyCharPressListener.onKeyCharPress(tag);
            }
        } catch (Exception e) {
            Log.i("NumberKeyboardView", "onNumberButtonClick: get input number happens " + e.getMessage());
        }
    }


    private void fireHapticFeedback() {
        if(null != onKeyPressHapticFeedbackListener) {
            onKeyPressHapticFeedbackListener.onKeyPressHapticFeedback();
        }
    }
    /**
     * The delete listener can consume the press by returning true; otherwise a DEL key-down event
     * is dispatched to the bound EditText so it removes text as a hardware delete key would.
     */
    private void handleDeleteClick(View current) {
        if(current.getId() != R.id.num_delete) return;
        if(null != onKeyDeletePressListener) {
            if(onKeyDeletePressListener.onKeyDeletePress()) {
                return;
            }
        }
        if(null != boundEditText) {
            boundEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        }
    }

    private void handleDoneClick(View current) {
        if(current.getId() != R.id.num_done) return;
        if(null != onKeyDonePressListener) {
            onKeyDonePressListener.onKeyDonePress();
        }
    }

    /**
     * Haptic feedback and the status refresh run after every key, even when no listener is set.
     */
    private void onButtonClick(View current) {
        int id = current.getId();
        if (id == R.id.num_delete) {
            handleDeleteClick(current);
        } else if(id == R.id.num_done) {
            handleDoneClick(current);
        } else {
            handleNumberButtonClick(current);
        }
        fireHapticFeedback();
        updateKeyboardViewStatus();
    }
    @Override
    public void hideKeyboard() {
        setVisibility(GONE);
    }

    @Override
    public void onEditTextChanged(CharSequence s) {
        // Only an emptied field triggers a refresh here, which disables delete; other lengths are
        // refreshed through the click path.
        if(s.length() == 0) {
            updateKeyboardViewStatus();
        }
    }

    @Override
    public void setBindEditText(EditText editText) {
        boundEditText = editText;
        updateKeyboardViewStatus();
    }

    @Override
    public void setEditTextMaxLength(int maxLength) {
        // Negative limits become 0; passing Integer.MAX_VALUE again lets updateKeyboardViewStatus
        // take the max from the EditText's LengthFilter.
        editTextMaxLength = maxLength >= 0 ? maxLength : 0;
        updateKeyboardViewStatus();
    }

    @Override
    public void setEditTextMinLength(int minLength) {
        editTextMinLength = minLength >= 0 ? minLength : 0;
        updateKeyboardViewStatus();
    }


    @Override
    public void setIsWidthMatchDisplay(boolean value) {
        // do nothing
    }

    @Override
    public void setKeyHeight(int keyHeight) {
        // do nothing
    }

    @Override
    public void setOnKeyCharPressListener(OnKeyCharPressListener listener) {
        onKeyCharPressListener = listener;
    }

    @Override
    public void setOnKeyDeletePressListener(OnKeyDeletePressListener listener) {
        onKeyDeletePressListener = listener;
    }

    @Override
    public void setOnKeyDonePressListener(OnKeyDonePressListener listener) {
        onKeyDonePressListener = listener;
    }

    @Override
    public void setOnKeyPressHapticFeedbackListener(OnKeyPressHapticFeedbackListener listener) {
        onKeyPressHapticFeedbackListener = listener;
    }

    @Override
    public void setOnKeyPressPlaySoundEffectListener(OnKeyPressPlaySoundEffectListener listener) {
        onKeyPressPlaySoundEffectListener = listener;
    }

    @Override
    public void showKeyboard() {
        setVisibility(VISIBLE);
    }

    @Override
    public void updateKeyboardViewSize(int height, int space) {

    }

    /**
     * Starts by enabling every key, then disables at most one group, checked in this order: empty
     * text disables delete, text shorter than a nonzero minimum disables done, text exactly at the
     * maximum disables all digit keys. With min 4 and max 6, length 3 disables done, length 6
     * leaves only delete and done enabled, and length 0 disables only delete, so done stays
     * enabled.
     */
    @Override
    public void updateKeyboardViewStatus() {
        for (View view : keyButtonViews) {
            view.setEnabled(true);
        }
        if(null == boundEditText){
            return;
        }
        // no explicit max length yet: take it from the edit text's length filter
        if (Integer.MAX_VALUE == editTextMaxLength) {
            InputFilter[] filters = boundEditText.getFilters();
            for (InputFilter filter: filters) {
                if(filter instanceof InputFilter.LengthFilter) {
                    // Only the first LengthFilter is used; once stored, the max is no longer the
                    // marker, so later calls skip this lookup.
                    editTextMaxLength = ((InputFilter.LengthFilter) filter).getMax();
                    break;
                }
            }
        }

        // A max below the min is raised to it, so min 4 with max 2 becomes max 4 and the field can
        // reach the minimum before its digit keys are disabled.
        if(editTextMaxLength < editTextMinLength) {
            editTextMaxLength = editTextMinLength;
        }

        int currentLength = boundEditText.length();
        if(currentLength == 0) {
            deleteButton.setEnabled(false);
         } else if(editTextMinLength != 0 && currentLength < editTextMinLength) {
             doneButton.setEnabled(false);
        } else if(currentLength == editTextMaxLength) {
            for(View current : keyButtonViews) {
                if(current.getId() != R.id.num_delete && current.getId() != R.id.num_done) {
                    current.setEnabled(false);
                }
            }
        }
    }
}
