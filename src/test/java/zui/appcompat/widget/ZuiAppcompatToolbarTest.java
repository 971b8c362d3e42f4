/*
 * Checks that the ZUI toolbar serves as the support action bar of a ZUI AppCompatActivity. It
 * shows the activity's title, and its overflow button opens a FloatDialog listing the options
 * menu. A click on an item in that dialog returns to onOptionsItemSelected. CallerActivity
 * supplies the title, one never-shown item with id 7, and a field recording the chosen item.
 */
package zui.appcompat.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import zui.app.FloatDialog;
import zui.appcompat.app.AppCompatActivity;

@RunWith(RobolectricTestRunner.class)
public class ZuiAppcompatToolbarTest {

    public static class CallerActivity extends AppCompatActivity {
        MenuItem chosen;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new View(this));
            // The title is set as a SpannableString; the assertion compares only its string form.
            setTitle(new SpannableString("Caller"));
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            // SHOW_AS_ACTION_NEVER keeps the item off the bar, so it can only be reached through
            // the overflow.
            menu.add(0, 7, 0, "Settings").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            chosen = item;
            return true;
        }
    }

    @Test
    public void toolbarIsTheActionBarAndOpensItsOverflow() {
        CallerActivity activity = Robolectric.buildActivity(CallerActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        ZuiAppcompatToolbar toolbar = activity.getZuiToolbar();
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Caller", toolbar.getTitle().toString());

        ArrayList<View> overflow = new ArrayList<>();
        // With this flag, findViewsWithText matches content descriptions that contain the text,
        // ignoring case; get(0) throws if no overflow button was found.
        toolbar.findViewsWithText(overflow, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        overflow.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        FloatDialog menu = (FloatDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        assertEquals("Settings", ((TextView) menu.getListView().getAdapter().getView(0, null, menu.getListView())
                .findViewById(android.R.id.text1)).getText().toString());
        // The click is expected to reach onOptionsItemSelected, which stores the item in chosen.
        shadowOf(menu.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(7, activity.chosen.getItemId());
    }
}
