/*
 * Robolectric tests that the zui preference classes work both on androidx.preference and on the
 * framework android.preference API. Host embeds a Settings fragment holding one
 * EditTextPreference, and clicking it must open a zui MessageDialog whose confirm saves the typed
 * text. Framework is a PreferenceActivity with a SwitchPreferenceX and a PreferenceWithArrow. Its
 * test checks the rows built for the list and that the switch state is written to the default
 * shared preferences, both when set from code and when the row's switch widget is clicked.
 */
package zui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import zui.app.MessageDialog;
import zui.appcompat.app.AppCompatActivity;
import zui.appcompat.preference.EditTextPreference;
import zui.appcompat.preference.EditTextPreferenceDialogFragmentCompat;
import zui.appcompat.preference.PreferenceFragmentCompat;
import zui.preference.PreferenceActivity;
import zui.preference.PreferenceWithArrow;
import zui.preference.SwitchPreferenceX;

@RunWith(RobolectricTestRunner.class)
public class ZuiPreferencesTest {

    /**
     * Runs main-looper tasks due within 50 ms, enough for posted fragment, dialog and list work
     * between steps.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Builds its screen in code with one preference keyed "name". The field is kept so the test
     * can click the preference and read its text back.
     */
    public static class Settings extends PreferenceFragmentCompat {
        EditTextPreference name;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            name = new EditTextPreference(requireContext());
            name.setKey("name");
            name.setTitle("Name");
            screen.addPreference(name);
            setPreferenceScreen(screen);
        }
    }

    public static class Host extends AppCompatActivity {
        /**
         * Created together with the activity, so the test holds the same fragment instance the
         * transaction adds.
         */
        final Settings settings = new Settings();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(View.generateViewId());
            setContentView(frame);
            // commitNow adds the fragment synchronously, so the preference exists by the time
            // setup returns.
            getSupportFragmentManager().beginTransaction().replace(frame.getId(), settings).commitNow();
        }
    }

    @Test
    public void androidxPreferenceEditsThroughAZuiDialog() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        idle();
        host.settings.name.performClick();
        idle();
        // androidx.preference shows its dialog as a fragment under this fixed tag; here that
        // fragment is the zui subclass and its dialog a MessageDialog.
        EditTextPreferenceDialogFragmentCompat editor = (EditTextPreferenceDialogFragmentCompat) host.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        MessageDialog dialog = (MessageDialog) editor.getDialog();
        assertTrue(dialog.isShowing());
        editor.getEditText().setText("Ann");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog must have written the edited text into the preference.
        assertEquals("Ann", host.settings.name.getText());
    }

    public static class Framework extends PreferenceActivity {
        SwitchPreferenceX wifi;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.preference.PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            wifi = new SwitchPreferenceX(this);
            wifi.setKey("wifi");
            wifi.setTitle("Wi-Fi");
            screen.addPreference(wifi);
            PreferenceWithArrow more = new PreferenceWithArrow(this);
            more.setKey("more");
            more.setTitle("More");
            screen.addPreference(more);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void frameworkPreferencesShowZuiRows() {
        // visible() attaches the window so the list creates real child rows for the click further
        // down.
        Framework activity = Robolectric.buildActivity(Framework.class).setup().visible().get();
        idle();
        ListView list = activity.getListView();
        // Both preferences become rows; row 1 is the arrow preference and still uses the standard
        // android.R.id.title for its title.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("More", ((android.widget.TextView) row.findViewById(android.R.id.title)).getText().toString());
        // Nothing is stored yet, so the default false is read.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("wifi", false));
        activity.wifi.setChecked(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("wifi", false));
        idle();
        // The switch in row 0 is found by the framework's internal id switch_widget, resolved by
        // name at runtime. Clicking it turns the preference off and stores false.
        list.getChildAt(0).findViewById(zui.util.CommonUtils.getAndroidInternalResId("switch_widget")).performClick();
        assertFalse(activity.wifi.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("wifi", true));
    }
}
