/*
 * Wraps the system vibrator service for haptic feedback. The constructor reads a system feature
 * flag and the vibrator service once, and later calls reuse both. Each startVibrationOrFail
 * overload packs its int arguments into a long pattern led by -1 and passes it to
 * performVibration. performVibration may skip the vibration based on the haptic feedback setting,
 * then plays either that pattern or a fixed pulse. The int constants are codes for callers to pass
 * in.
 */
package zui.util;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;

public class VibrationHelper {
   public static final int EFFECT_APP_INTO_FOLDER = 47;
   public static final int EFFECT_APP_LONG_PRESSED = 46;
   public static final int EFFECT_CAMERA_SLIDER = 25;
   public static final int EFFECT_CAMERA_ZOOM = 24;
   public static final int EFFECT_CLOCK_SET = 27;
   public static final int EFFECT_COMPASS_CALIBRATION = 23;
   public static final int EFFECT_COMPASS_DIRECTION = 22;
   public static final int EFFECT_CONTACTS_LIST = 29;
   public static final int EFFECT_CONTROLCENTER_LONG_PRESS = 48;
   public static final int EFFECT_DEFAULT_NO_EFFECT = 0;
   public static final int EFFECT_DEFAULT_NO_TIME = 0;
   public static final int EFFECT_FACE_IDENTIFY = 42;
   public static final int EFFECT_FINGER_IDENTIFY = 21;
   public static final int EFFECT_GALLERY_SELECTE = 32;
   public static final int EFFECT_INPUT_LANSCAPE = 50;
   public static final int EFFECT_INPUT_PORTRAIT = 49;
   public static final int EFFECT_PRESS_CALCULATE = 40;
   public static final int EFFECT_PRESS_DIALPAD = 39;
   public static final int EFFECT_PRESS_NAVIGATION_KEY = 45;
   public static final int EFFECT_PRESS_PASSWORD = 41;
   public static final int EFFECT_PRESS_PASSWORD_FAIL = 43;
   public static final int EFFECT_PRESS_PATTERN_PASSWORD = 44;
   public static final int EFFECT_SETTINGS_DEMONSTRATION = 28;
   public static final int EFFECT_SETTINGS_INFINITE_BAR = 31;
   public static final int EFFECT_SETTINGS_SCALE_BAR = 30;
   public static final int EFFECT_SYSTEMUI_RECENTS_FUNCTION = 26;
   public static final int EFFECT_UTOUCH_BACK = 33;
   public static final int EFFECT_UTOUCH_HOME = 34;
   public static final int EFFECT_UTOUCH_RECTENTS = 35;
   public static final int EFFECT_UTOUCH_SWTICH = 36;
   public static final int EFFECT_VOLUME_MUTE_ALL = 37;
   public static final int EFFECT_VOLUME_PLUS = 38;
   public static final boolean FEEDBACK_SWITCH_CARE = false;
   public static final boolean FEEDBACK_SWITCH_NOT_CARE = true;
   public static final int VIBRATION_EFFECT_31 = 51;
   public static final int VIBRATION_EFFECT_32 = 52;
   public static final int VIBRATION_EFFECT_33 = 53;
   public static final int VIBRATION_EFFECT_34 = 54;
   public static final int VIBRATION_EFFECT_35 = 55;
   public static final int VIBRATION_EFFECT_36 = 56;
   public static final int VIBRATION_EFFECT_37 = 57;
   public static final int VIBRATION_EFFECT_38 = 58;
   public static final int VIBRATION_EFFECT_39 = 59;
   public static final int VIBRATION_EFFECT_40 = 60;
   public static final int VIBRATION_EFFECT_41 = 61;
   public static final int VIBRATION_EFFECT_42 = 62;
   public static final int VIBRATION_EFFECT_43 = 63;
   public static final int VIBRATION_EFFECT_44 = 64;
   public static final int VIBRATION_EFFECT_45 = 65;
   /**
    * These values fit the repeat argument of Vibrator.vibrate(long[], int), where -1 plays the
    * pattern once and 0 loops it from its first element.
    */
   public static final int DUAL_VIBRATOR_NO_REPEAT = -1;
   public static final int DUAL_VIBRATOR_REPEAT = 0;
   public static final int DUAL_VIBRATOR_MAIN = 0;
   public static final int DUAL_VIBRATOR_SUB = 1;
   public static final int DUAL_VIBRATOR_ALL = 2;
   /**
    * Stays false unless the constructor finds the feature; it decides whether callers' patterns
    * are played at all.
    */
   private boolean dualVibratorSupported = false;
   private Context context;
   private Vibrator vibrator;

   public VibrationHelper(Context context) {
      this.context = context;
      // The feature is checked only here, so a change after construction is not seen by this
      // instance.
      this.dualVibratorSupported = context.getPackageManager().hasSystemFeature("com.syteza.dual.vibrator");
      this.vibrator = (Vibrator)this.context.getSystemService("vibrator");
   }

   /**
    * Returns false only when the vibration was skipped because of the setting; every other path
    * returns true, whichever vibration ran.
    */
   private boolean performVibration(long[] pattern, int repeat, boolean feedbackSwitch) {
      // Skip when the system haptic feedback setting is off and the caller asked to respect it
      if (feedbackSwitch && Settings.System.getInt(this.context.getContentResolver(), "haptic_feedback_enabled", 0) == 0) {
         return false;
      } else {
         if (this.dualVibratorSupported) {
            // The pattern and repeat index go to the vibrator unchanged.
            this.vibrator.vibrate(pattern, repeat);
         } else {
            // Without the feature, the pattern and repeat are ignored and a fixed 50 ms pulse
            // plays instead.
            this.vibrator.vibrate(50L);
         }

         return true;
      }
   }

   public void cancelVibration() {
      this.vibrator.cancel();
   }

   /**
    * Builds an eight-element pattern. For example, the index bar's call (2, 29, 29, 10, 10, 50,
    * 50, -1, true) yields {-1, 2, 29, 29, 10, 10, 50, 50}, which plays once and only if haptic
    * feedback is enabled.
    */
   public boolean startVibrationOrFail(int vibratorType, int value1, int value2, int value3, int value4, int value5, int value6, int repeat, boolean feedbackSwitch) {
      long element1 = (long)vibratorType;
      long element2 = (long)value1;
      long element3 = (long)value2;
      long element4 = (long)value3;
      long element5 = (long)value4;
      long element6 = (long)value5;
      long element7 = (long)value6;
      // Index 0 is always -1 and vibratorType always sits at index 1, ahead of the values.
      long[] pattern = new long[]{-1L, element1, element2, element3, element4, element5, element6, element7};
      return this.performVibration(pattern, repeat, feedbackSwitch);
   }

   /**
    * Same layout with four values, giving six elements: {-1, vibratorType, value1, value2, value3,
    * value4}.
    */
   public boolean startVibrationOrFail(int vibratorType, int value1, int value2, int value3, int value4, int repeat, boolean feedbackSwitch) {
      long element1 = (long)vibratorType;
      long element2 = (long)value1;
      long element3 = (long)value2;
      long element4 = (long)value3;
      long element5 = (long)value4;
      long[] pattern = new long[]{-1L, element1, element2, element3, element4, element5};
      return this.performVibration(pattern, repeat, feedbackSwitch);
   }
}
