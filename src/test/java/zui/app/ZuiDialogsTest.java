/*
 * Drives the ZUI dialogs in a Robolectric activity and checks what each shows and how it reports
 * user actions. MessageDialog is built three ways through its Builder, once for each dialog type.
 * ProgressDialogX is shown in its default and horizontal styles, and FloatDialog is built from a
 * menu with a submenu. Tests show each dialog, read its widgets by platform ids, simulate clicks
 * or back presses, and idle the main looper so dismissals and posted callbacks finish before
 * asserting. Listener calls are recorded in local lists, whose order the assertions index.
 */
package zui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import zui.platform.R;

@RunWith(RobolectricTestRunner.class)
public class ZuiDialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Builds a fresh row view for the position instead of reading an on-screen child, so it also
     * works for rows that were never laid out; the row's label sits in text1.
     */
    private static String text(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void messageDialogShowsItsTypes() {
        List<Integer> clicks = new ArrayList<>();
        MessageDialog message = new MessageDialog.Builder(activity).setTitle("Title").setMessage("Body")
                .setPositiveButton("OK", (d, which) -> clicks.add(which))
                .setNegativeButton("Cancel", (d, which) -> clicks.add(which)).create();
        message.show();
        assertEquals("Body", ((TextView) message.findViewById(R.id.message)).getText().toString());
        assertEquals("Title", message.getTitleView().getText().toString());
        // Clicking the positive button is expected to pass BUTTON_POSITIVE to its listener and to
        // dismiss the dialog.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(0));
        assertFalse(message.isShowing());

        // Type 1 is expected to drop the message area and the positive button. Back then acts as
        // the negative button, which is why the second recorded click is BUTTON_NEGATIVE.
        MessageDialog titleOnly = new MessageDialog.Builder(activity).setMessageDialogType(1).setTitle("Only")
                .setNegativeButton("Cancel", (d, which) -> clicks.add(which)).create();
        titleOnly.show();
        assertEquals(View.GONE, titleOnly.findViewById(R.id.contentPanel).getVisibility());
        assertNull(titleOnly.getButton(DialogInterface.BUTTON_POSITIVE));
        titleOnly.onBackPressed();
        idle();
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) clicks.get(1));
        assertFalse(titleOnly.isShowing());

        StringBuilder typed = new StringBuilder();
        // Type 2 adds a text editor whose hint, watcher and error message are set through the
        // builder and the dialog.
        MessageDialog editor = new MessageDialog.Builder(activity).setMessageDialogType(2).setTitle("Name")
                .setEditorHint("at least 8").setEditorTextWatcher(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }
                    // Appends the whole text on each change; setText fires it once here, so typed
                    // holds exactly "secret", and a second firing would double it.
                    public void afterTextChanged(Editable s) {
                        typed.append(s);
                    }
                }).setPositiveButton("OK", null).create();
        editor.show();
        assertEquals("at least 8", editor.getEditor().getHint().toString());
        editor.getEditor().setText("secret");
        assertEquals("secret", typed.toString());
        assertEquals("secret", editor.getEditorText().toString());
        editor.setEditorErrorMessage("too short");
        assertEquals("too short", editor.getEditorErrorMessage().toString());
    }

    @Test
    public void progressDialogShowsSpinnerAndBar() {
        // With no style set, the dialog is expected to show an indeterminate spinner.
        ProgressDialogX spinner = new ProgressDialogX(activity);
        spinner.setMessage("Connecting");
        spinner.show();
        assertEquals("Connecting", ((TextView) spinner.findViewById(R.id.message)).getText().toString());
        assertTrue(((ProgressBar) spinner.findViewById(R.id.progress)).isIndeterminate());

        ProgressDialogX bar = new ProgressDialogX(activity);
        // Max and progress are set before show, and the test expects them to reach the bar once
        // the view exists.
        bar.setProgressStyle(ProgressDialogX.STYLE_HORIZONTAL);
        bar.setMax(200);
        bar.setProgress(50);
        bar.show();
        ProgressBar progress = bar.findViewById(R.id.progress);
        assertEquals(200, progress.getMax());
        assertEquals(50, progress.getProgress());
        // Adds to the current value: 50 + 25 = 75.
        bar.incrementProgressBy(25);
        assertEquals(75, bar.getProgress());
    }

    @Test
    public void floatDialogOpensSubmenus() {
        List<MenuItem> selected = new ArrayList<>();
        // The anchor is placed in the activity's content so it is attached to a window when the
        // dialog is shown against it.
        View anchor = new View(activity);
        activity.setContentView(anchor);
        // The adapter fills a two-item top menu, Copy and the Share submenu, and on selection
        // receives only leaf items.
        FloatDialog dialog = new FloatDialog.Builder(activity).setMenuAdapter(new FloatDialog.MenuAdapter() {
            @Override
            public void onCreateFloatDialog(Menu menu, View view) {
                menu.add(0, 1, 0, "Copy");
                SubMenu share = menu.addSubMenu(0, 2, 1, "Share");
                share.add(0, 3, 0, "Mail");
                share.add(0, 4, 1, "Message");
            }

            @Override
            public void onFloatDialogItemSelected(MenuItem item) {
                selected.add(item);
            }
        }).create();
        dialog.showAtLocation(anchor);
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Share", text(list, 1));

        // Tapping the submenu row is expected to keep the dialog open, report nothing, and swap in
        // the submenu's rows.
        shadowOf(list).performItemClick(1);
        idle();
        assertTrue(dialog.isShowing());
        assertTrue(selected.isEmpty());
        // The list is read again after the click so the assertions see the rows now in use.
        list = dialog.getListView();
        // The submenu has two items, yet three rows are expected, with Message at position 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Message", text(list, 2));

        shadowOf(list).performItemClick(2);
        idle();
        // Choosing a leaf reports its MenuItem, here id 4, and closes the dialog.
        assertEquals(4, selected.get(0).getItemId());
        assertFalse(dialog.isShowing());

        // Showing the dialog again is expected to start from the top menu, not the submenu last
        // opened.
        dialog.showAtLocation(anchor);
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog.getListView()).performItemClick(0);
        idle();
        assertEquals(1, selected.get(1).getItemId());
    }
}
