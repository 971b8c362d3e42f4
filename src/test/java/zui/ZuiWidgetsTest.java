/*
 * Runs ZUI widgets inside a Robolectric activity and checks their visible behaviour through the
 * view tree, listener callbacks and Robolectric's dialog shadow. Each test builds its widgets,
 * attaches them with setContentView, then calls idle so layout and posted work run before it
 * interacts. Interactions go through the inner views a user would touch, such as an item's
 * container. Results are read back from widget getters or from the latest shown dialog. The last
 * two tests check fallbacks on a host with no theme service, and text capping under a changed font
 * scale.
 */
package zui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zui.app.ActionDialog;
import zui.platform.R;
import zui.themes.ThemeManager;
import zui.util.CommonUtils;
import zui.util.VibrationHelper;
import zui.widget.AlphabeticIndexBar;
import zui.widget.AnimTextView;
import zui.widget.BottomBarItem;
import zui.widget.BottomTabBar;
import zui.widget.BottomToolBar;
import zui.widget.ProgressBar;
import zui.widget.SeekBar;
import zui.widget.Switch;

@RunWith(RobolectricTestRunner.class)
public class ZuiWidgetsTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity,
     * already taken through Robolectric's setup lifecycle.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * In Robolectric's paused looper mode, posted tasks wait until the clock moves; advancing it
     * 50 ms runs whatever became due, such as clicks and dialog shows posted by the widgets.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * The id set here is what findItemById looks up and what the selection listener reports.
     */
    private BottomBarItem item(int id, String text) {
        BottomBarItem item = new BottomBarItem(activity);
        item.setId(id);
        item.setText(text);
        return item;
    }

    @Test
    public void bottomBarsSelectAndOpenTheirMorePopup() {
        List<Integer> selected = new ArrayList<>();
        BottomTabBar tabs = new BottomTabBar(activity);
        tabs.addView(item(1, "Home"));
        tabs.addView(item(2, "Files"));
        tabs.setOnSelectoinChangeListener((parent, id) -> selected.add(id));
        BottomToolBar tools = new BottomToolBar(activity);
        for (int i = 0; i < 8; i++) {
            tools.addView(item(10 + i, "Tool " + i));
        }
        tools.resetBar();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(tabs);
        root.addView(tools);
        activity.setContentView(root);
        idle();

        // The click goes to the item's container view, so the test relies on that view, not the
        // item itself, handling taps.
        tabs.findItemById(2).findViewById(R.id.bottombar_item_container).performClick();
        idle();
        assertEquals(2, tabs.getSelectedItemId());
        assertEquals(2, (int) selected.get(0));

        // The more item is looked up only after resetBar has run over the eight added items.
        tools.findViewById(R.id.bottombar_more_item).findViewById(R.id.bottombar_item_container).performClick();
        idle();
        assertTrue(tools.isPopMenuShowing());
        ActionDialog popup = (ActionDialog) ShadowDialog.getLatestDialog();
        ListView more = (ListView) ((android.view.ViewGroup) popup.findViewById(R.id.customPanel)).getChildAt(0);
        // Of the eight items added, three are expected in the popup, with Tool 7 at position 2.
        assertEquals(3, more.getAdapter().getCount());
        assertEquals("Tool 7", ((TextView) more.getAdapter().getView(2, null, more).findViewById(android.R.id.text1)).getText().toString());
        // This is checked without idling, so closing is expected to take effect at once.
        tools.closePopMenu();
        assertFalse(tools.isPopMenuShowing());
    }

    @Test
    public void indexBarProgressSwitchAndTextWidgetsWork() {
        List<String> letters = new ArrayList<>();
        AlphabeticIndexBar index = new AlphabeticIndexBar(activity);
        index.setOnFocusedAlphabetChangeListener((oldLetter, newLetter) -> letters.add(newLetter));
        Switch toggle = new Switch(activity);
        SeekBar seek = new SeekBar(activity);
        ProgressBar progress = new ProgressBar(activity);
        AnimTextView anim = new AnimTextView(activity);
        anim.setText("Hello");
        LinearLayout root = new LinearLayout(activity);
        root.addView(index);
        root.addView(toggle);
        root.addView(seek);
        root.addView(progress);
        root.addView(anim);
        activity.setContentView(root);
        idle();

        index.setFocusAlphabet("M", false);
        // Only the last reported letter is checked, so any earlier callbacks do not fail the test.
        assertEquals("M", letters.get(letters.size() - 1));
        toggle.setChecked(true);
        assertTrue(toggle.isChecked());
        seek.setProgress(40);
        assertEquals(40, seek.getProgress());
        assertTrue(progress.isIndeterminate());
        // values()[0] takes whichever animation type is declared first; the test only checks that
        // the text survives it.
        anim.startMeshAnimation(AnimTextView.AnimationType.values()[0]);
        idle();
        assertEquals("Hello", anim.getText().toString());
    }

    @Test
    public void themeManagerFallsBackWithoutItsService() {
        ThemeManager themes = ThemeManager.getInstance(activity);
        assertNull(themes.getCurrentTheme());
        assertNull(themes.getThemesList());
        assertFalse(CommonUtils.isPadProduct());
        // The ratio comes back as a float, so it is compared with a 0.001 tolerance.
        assertEquals(0.8f, CommonUtils.getFloatFromResource(activity, R.dimen.modal_dialog_height_screenheight_ratio), 0.001f);
        assertFalse(new VibrationHelper(activity).startVibrationOrFail(2, 41, 41, 30, 30, -1, true));
    }

    @Test
    @org.robolectric.annotation.Config(fontScale = 2f)
    public void aCappedTextShrinksOnlyOnce() {
        zui.widget.TextView text = new zui.widget.TextView(activity);
        text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 40);
        text.setMaxFontScale(1.5f);
        text.setMaxFontScale(1.5f);
        // The expected 30 equals 40 × 1.5 / 2: the pixel size is taken as already scaled by the
        // configured font scale of 2 and capped at 1.5. Applying the cap again on the second call
        // would give 22.5.
        assertEquals(30f, text.getTextSize(), 0.01f);
    }
}
