/*
 * Robolectric tests of zui widgets and dialogs, driven the way a user would drive them. They cover
 * ActionDialog in list, option, menu and multi-choice forms, the time and unit pickers, modal
 * activities with a toolbar menu, and ListViewX edit mode, long-press float menu and slide-out
 * row. They also cover SlideView spacing and KeyboardViewX in its number and standard layouts.
 * Most tests share one plain activity made with the test instance and call idle() after actions so
 * posted work runs. Gestures go in as raw MotionEvents through touch(), with measure and layout
 * forced where real row positions are needed.
 */
package zui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zui.app.ActionDialog;
import zui.app.ModalActivity;
import zui.app.TimePickerDialogX;
import zui.app.UnitPickerDialog;
import zui.platform.R;
import zui.widget.KeyboardViewX;
import zui.widget.ListViewX;
import zui.widget.NumberPickerX;

@RunWith(RobolectricTestRunner.class)
public class ZuiToolkitTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh activity here.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Runs main-looper tasks due within the next 50 ms, so work posted by a click or show has
     * happened before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Builds a fresh row from the adapter rather than reading an on-screen child, so it works
     * before layout. It requires the item layout to contain android.R.id.text1.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void actionDialogShowsListsOptionsAndMenus() {
        List<Integer> picked = new ArrayList<>();
        ActionDialog list = new ActionDialog.Builder(activity).setTitle("Pick")
                .setItems(new CharSequence[] {"One", "Two"}, (d, which) -> picked.add(which)).create();
        list.show();
        assertEquals("Two", row(list.getListView(), 1));
        shadowOf(list.getListView()).performItemClick(1);
        idle();
        // The click reported which=1 for "Two", and the dialog closed afterwards.
        assertEquals(1, (int) picked.get(0));
        assertFalse(list.isShowing());

        ActionDialog options = new ActionDialog.Builder(activity)
                .setOptionItems(new CharSequence[] {"Share", "Delete"}, (d, which) -> picked.add(10 + which)).create();
        options.show();
        shadowOf(options.getListView()).performItemClick(0);
        idle();
        assertEquals(10, (int) picked.get(1));
        assertFalse(options.isShowing());

        List<MenuItem> chosen = new ArrayList<>();
        ActionDialog menu = new ActionDialog.Builder(activity).setMenuAdapter(new ActionDialog.MenuAdapter() {
            @Override
            public void onActionDialogItemSelected(MenuItem item) {
                chosen.add(item);
            }

            @Override
            public void onCreateActionDialog(Menu m, View view) {
                // Rows follow the order values: "Copy" at position 0 and the "Send" submenu at
                // position 1.
                m.add(0, 1, 0, "Copy");
                SubMenu send = m.addSubMenu(0, 2, 1, "Send");
                send.add(0, 3, 0, "Mail");
            }
        }).create();
        menu.show();
        // Clicking a submenu row keeps the dialog open and replaces its rows with the submenu's
        // items, which makes "Mail" row 0.
        shadowOf(menu.getListView()).performItemClick(1);
        idle();
        assertTrue(menu.isShowing());
        assertEquals("Mail", row(menu.getListView(), 0));
        shadowOf(menu.getListView()).performItemClick(0);
        idle();
        // The first recorded item being id 3 shows that the submenu click itself was not reported,
        // only the leaf.
        assertEquals(3, chosen.get(0).getItemId());

        List<String> toggled = new ArrayList<>();
        ActionDialog multi = new ActionDialog.Builder(activity).setMultiChoiceItems(new CharSequence[] {"A", "B", "C"},
                new boolean[] {true, false, false}, (d, which, checked) -> toggled.add(which + "=" + checked)).create();
        multi.show();
        // Initial checked states come from the boolean array, so only A starts checked.
        assertTrue(multi.getListView().isItemChecked(0));
        assertFalse(multi.getListView().isItemChecked(1));
        // Clicking the checked row unchecks it and reports "0=false" with no idle, so this
        // callback arrives synchronously.
        shadowOf(multi.getListView()).performItemClick(0);
        assertEquals("0=false", toggled.get(0));
    }

    @Test
    public void pickersReportTheChosenValues() {
        List<String> set = new ArrayList<>();
        // Starts at 9:30; the listener records hour and minute as "h:m".
        TimePickerDialogX time = new TimePickerDialogX(activity,
                (view, hour, minute, am) -> set.add(hour + ":" + minute), 9, 30, true);
        time.show();
        NumberPickerX minutes = time.findViewById(R.id.minutes);
        // Only the minute wheel changes, so the report should be 9:45.
        minutes.setValue(45);
        ((View) time.findViewById(R.id.time_picker_dialog_title).getParent()).findViewById(android.R.id.button2).performClick();
        assertEquals("9:45", set.get(0));

        // The first column is left as built and reports 2, and the second is set to 20 below,
        // giving "2/20".
        UnitPickerDialog unit = new UnitPickerDialog(activity, (picker, first, second) -> set.add(first + "/" + second),
                new UnitPickerDialog.UnitItem("h", 2, 0, 23), new UnitPickerDialog.UnitItem("min", 5, 0, 59));
        unit.show();
        assertEquals("h", ((TextView) unit.findViewById(R.id.unit1)).getText().toString());
        ((NumberPickerX) unit.findViewById(R.id.value2)).setValue(20);
        unit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("2/20", set.get(1));
    }

    /**
     * The title is set before super.onCreate, and the test reads it back from the toolbar
     * afterwards.
     */
    public static class Modal extends ModalActivity {
        MenuItem clicked;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTitle("Modal");
            super.onCreate(savedInstanceState);
            setContentView(new TextView(this));
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // SHOW_AS_ACTION_ALWAYS keeps "Done" as a toolbar view that findViewsWithText can
            // reach.
            menu.add(0, 5, 0, "Done").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            clicked = item;
            return true;
        }
    }

    public static class FragmentModal extends zui.appcompat.app.ModalFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTitle("Sheet");
            super.onCreate(savedInstanceState);
            setContentView(new TextView(this));
        }
    }

    @Test
    public void modalActivityShowsItsToolbarMenu() {
        // The fragment-based modal activity is checked only for its toolbar title.
        assertEquals("Sheet", Robolectric.buildActivity(FragmentModal.class).setup().get().getToolbar().getTitle().toString());
        Modal modal = Robolectric.buildActivity(Modal.class).setup().visible().get();
        idle();
        assertEquals("Modal", modal.getToolbar().getTitle().toString());
        List<View> done = new ArrayList<>();
        // findViewsWithText fills an ArrayList. Clicking the first match must reach
        // onOptionsItemSelected with id 5.
        modal.getToolbar().findViewsWithText((ArrayList<View>) done, "Done", View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        assertEquals(5, modal.clicked.getItemId());
    }

    @Test
    public void listViewXEditModeSelectsAllAndCancels() throws Exception {
        ListViewX list = new ListViewX(activity);
        activity.setContentView(list);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        // Runs pending work so the adapter's rows exist before edit mode starts.
        shadowOf(Looper.getMainLooper()).idle();
        list.startEditMode();
        idle();
        // The edit bar is read by reflection from the private editBar field to get its view.
        java.lang.reflect.Field field = ListViewX.class.getDeclaredField("editBar");
        field.setAccessible(true);
        View bar = ((zui.widget.ListViewXEditBar) field.get(list)).getView();
        TextView title = bar.findViewById(R.id.listviewx_edit_title);
        assertEquals(activity.getString(R.string.listview_x_title_no_item_selected), title.getText().toString());
        // Select all checks every adapter row (3 here) and switches the title to the count string.
        // Cancel then clears every check.
        bar.findViewById(R.id.listviewx_select_all).performClick();
        idle();
        assertEquals(3, list.getCheckedItemCount());
        assertEquals(activity.getString(R.string.listview_x_title_items_selected, 3), title.getText().toString());
        bar.findViewById(R.id.listviewx_cancel).performClick();
        idle();
        assertEquals(0, list.getCheckedItemCount());
    }

    @Test
    public void listViewXLongPressOpensItsFloatMenu() {
        List<String> chosen = new ArrayList<>();
        ListViewX list = new ListViewX(activity);
        activity.setContentView(list);
        // In long-press mode a held touch opens a FloatDialog with these items. The callback
        // receives the item index and the row position.
        list.setListItemMode(ListViewX.LIST_MODE_LONG_PRESS_FLOAT_MENU);
        list.setFloatMenuItems(new CharSequence[] {"Rename", "Delete"},
                (dialog, which, position) -> chosen.add(which + "@" + position));
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        shadowOf(Looper.getMainLooper()).idle();
        // A forced 480x800 measure and layout gives the rows real bounds, so the touch below lands
        // on row 1.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View second = list.getChildAt(1);
        // Aims at the vertical middle of the second row.
        float y = second.getTop() + second.getHeight() / 2f;
        touch(list, android.view.MotionEvent.ACTION_DOWN, 100, y);
        // Only ACTION_DOWN is sent. Advancing 800 ms holds the press past the long-press timeout,
        // so the menu opens without a release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        zui.app.FloatDialog menu = (zui.app.FloatDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        shadowOf(menu.getListView()).performItemClick(1);
        idle();
        // Item 1 ("Delete") chosen on row 1 records "1@1".
        assertEquals("1@1", chosen.get(0));
    }

    /**
     * Sends a single-pointer event at (x, y) with down time and event time both now and meta state
     * 0. dispatchTouchEvent runs the view's own touch handling.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void listViewXSlidRowDeletesThroughItsMenu() {
        List<Integer> deleted = new ArrayList<>();
        // This test builds its own activity with windowFocusChanged(true) instead of using the
        // shared one.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        ListViewX list = new ListViewX(activity);
        activity.setContentView(list);
        list.setListItemMode(ListViewX.LIST_MODE_LEFT_SLIDE_SHOW_ITEM);
        list.setOnSlideOutItemClickListener((view, position, id) -> deleted.add(position));
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(1);
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, android.view.MotionEvent.ACTION_DOWN, 300, y);
        // Drags left from x=300 down to 40 in 20-pixel steps: 280, 260 and so on to 40, which is
        // 13 moves, far enough to read as a horizontal slide rather than a tap.
        for (int x = 280; x >= 40; x -= 20) {
            touch(list, android.view.MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, android.view.MotionEvent.ACTION_UP, 40, y);
        idle();
        // Rows in this mode are SlideView instances; the menu is the parent view of
        // slideview_title.
        zui.widget.SlideView slid = (zui.widget.SlideView) row;
        View menu = (View) slid.findViewById(R.id.slideview_title).getParent();
        int width = activity.getResources().getDimensionPixelSize(R.dimen.listview_x_left_menu_width);
        // After the slide, the menu must be laid out at the full left-menu width from resources
        // and have a visible area on screen.
        assertEquals(width, menu.getWidth());
        android.graphics.Rect shown = new android.graphics.Rect();
        assertTrue(menu.getGlobalVisibleRect(shown));
        // A tap at the centre of the visible menu reports the slid row's position, 1.
        touch(list, android.view.MotionEvent.ACTION_DOWN, shown.centerX(), y);
        touch(list, android.view.MotionEvent.ACTION_UP, shown.centerX(), y);
        assertEquals(1, (int) deleted.get(0));
    }

    @Test
    public void slideViewFromXmlSplitsAPullBetweenItsSpaces() {
        // With setSpaceHeight(40) the height is split evenly, 20 for the top space and 20 for the
        // bottom.
        zui.widget.SlideView row = new zui.widget.SlideView(activity, null);
        row.setSpaceHeight(40);
        assertEquals(20, row.findViewById(R.id.slideview_space_top).getLayoutParams().height);
        assertEquals(20, row.findViewById(R.id.slideview_space_bottom).getLayoutParams().height);
    }

    /** Taps the standard keyboard's key with this code at its centre. */
    private static void tapKey(zui.widget.StandardKeyboardViewX keys, int code) {
        // Matches on the key's first code only. Key x and y are measured inside the padding, so
        // the view padding is added to hit the key's centre in view coordinates.
        for (android.inputmethodservice.Keyboard.Key key : keys.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                float x = key.x + key.width / 2f + keys.getPaddingLeft();
                float y = key.y + key.height / 2f + keys.getPaddingTop();
                touch(keys, android.view.MotionEvent.ACTION_DOWN, x, y);
                touch(keys, android.view.MotionEvent.ACTION_UP, x, y);
                // Lets posted key handling finish before the next tap.
                idle();
                return;
            }
        }
        // Fails the test when the current layout has no key with that first code.
        throw new AssertionError("no key " + code);
    }

    @Test
    public void keyboardTypesIntoItsEditText() {
        EditText edit = new EditText(activity);
        KeyboardViewX keyboard = new KeyboardViewX(activity);
        android.widget.LinearLayout root = new android.widget.LinearLayout(activity);
        root.addView(edit);
        root.addView(keyboard);
        activity.setContentView(root);
        // In the number layout, keys are views found by id and clicked. Each digit appends to the
        // bound EditText, and delete removes the last character.
        keyboard.setKeyboardType(KeyboardViewX.KEYBOARD_VIEW_TYPE_NUMBER);
        keyboard.setBindEditText(edit);
        keyboard.showKeyboard();
        idle();
        keyboard.findViewById(R.id.num_5).performClick();
        keyboard.findViewById(R.id.num_7).performClick();
        assertEquals("57", edit.getText().toString());
        keyboard.findViewById(R.id.num_delete).performClick();
        assertEquals("5", edit.getText().toString());

        // Changing the type and calling showKeyboard again hides the number view and shows the
        // standard one.
        keyboard.setKeyboardType(KeyboardViewX.KEYBOARD_VIEW_TYPE_NORMAL);
        keyboard.showKeyboard();
        idle();
        assertEquals(View.VISIBLE, keyboard.findViewById(R.id.standard_keyboard_view).getVisibility());
        assertEquals(View.GONE, keyboard.findViewById(R.id.number_keyboard_view).getVisibility());
        zui.widget.StandardKeyboardViewX keys = keyboard.findViewById(R.id.standard_keyboard_view);
        // Gets a forced 480x300 measure and layout so taps land inside a laid-out view.
        keys.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        keys.layout(0, 0, 480, 300);
        tapKey(keys, 'q');
        // After shift, the test finds keys by their upper-case codes 'A' and 'W', and "5qA W"
        // shows that shift stays on past one letter. The "5" remains from the number layout.
        tapKey(keys, android.inputmethodservice.Keyboard.KEYCODE_SHIFT);
        tapKey(keys, 'A');
        tapKey(keys, ' ');
        tapKey(keys, 'W');
        assertEquals("5qA W", edit.getText().toString());
        // KEYCODE_DELETE removes only the last character, the W.
        tapKey(keys, android.inputmethodservice.Keyboard.KEYCODE_DELETE);
        assertEquals("5qA ", edit.getText().toString());
    }
}
