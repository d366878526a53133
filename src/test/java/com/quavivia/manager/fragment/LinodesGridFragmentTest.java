/*
 * Robolectric tests for the Linodes grid that the main menu shows after sign-in. The demo
 * account's ungrouped Linodes come first, followed by one header row per group, with each grid row
 * holding several Linode cells. The grid reloads on pull-to-refresh and on the linode-deleted
 * local broadcast, and an account with no Linodes shows the empty text instead. gridScreen finds
 * the fragment's root and waits for its loading overlay to leave, rows turns the adapter into
 * strings, and assertCell checks one cell's label colour and distribution icon.
 */
package com.quavivia.manager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.manager.ApiClient;
import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.MainMenuActivity;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.widget.LinodesGridRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinodesGridFragmentTest extends AppTestBase {


    private static View gridScreen(MainMenuActivity activity) {
        // The fragment in fragment_frame is read before any waiting, so it must already be
        // attached when launch returns or this throws a NullPointerException.
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getView();
        // Waiting on the overlay rather than on a row count also works for the empty account,
        // where the count stays 0.
        await("linodes", () -> root.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE);
        return root;
    }

    /** Header rows as "# group", grid rows as their cells' labels joined by "|", "-" for an empty cell. */
    private static List<String> rows(ListView grid) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View view = grid.getAdapter().getView(i, null, grid);
            // Any view that is not a LinodesGridRow is treated as a group header and must be a
            // TextView, or the cast fails.
            if (!(view instanceof LinodesGridRow)) {
                rows.add("# " + ((TextView) view).getText());
                continue;
            }
            List<String> cells = new ArrayList<>();
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                TextView label = (TextView) ((ViewGroup) view).getChildAt(c).findViewById(R.id.linode_label);
                // A hidden label marks a filler cell. For example, the Database group's single
                // Linode gives "db1|-" because its row still has a second cell.
                cells.add(label.getVisibility() == View.VISIBLE ? label.getText().toString() : "-");
            }
            rows.add(String.join("|", cells));
        }
        return rows;
    }

    private static void assertCell(ListView grid, int position, int column, int color, int icon) {
        // Builds a fresh row view and picks a cell by child index, so column 0 is the leftmost
        // cell.
        View cell = ((ViewGroup) grid.getAdapter().getView(position, null, grid)).getChildAt(column);
        assertEquals(grid.getResources().getColor(color), ((TextView) cell.findViewById(R.id.linode_label)).getCurrentTextColor());
        ImageView image = (ImageView) cell.findViewById(R.id.linode_icon);
        // Compares the resource the drawable was created from. For example, mail in row 0 must use
        // ic_dist_debian.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    /** A finger drawn down the list from its top. */
    private static void pull(View layout) {
        // Every event uses t as both down time and event time. The finger goes down at y 10 in the
        // horizontal centre and moves to y 600.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty move events, 30 pixels apart, from y 30 to y 600.
        for (int y = 30; y <= 600; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 600, 0));
    }

    @Test
    public void linodesShowUngroupedFirstThenAHeaderPerGroupInRowsOfColumnsAndReloadOnPullAndBroadcast() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity activity = launch(MainMenuActivity.class);
        View screen = gridScreen(activity);
        ListView grid = (ListView) screen.findViewById(R.id.linodes_grid_view);
        // Row 0 holds the two ungrouped Linodes side by side. Each group then follows as a header
        // and its rows, with groups in label order.
        assertEquals(List.of("mail|sandbox", "# Database", "db1|-", "# Web", "web1|-"), rows(grid));
        // The test expects top padding while ungrouped rows lead the list, and none once the list
        // starts with a header.
        assertTrue(grid.getPaddingTop() > 0);
        assertCell(grid, 0, 0, R.color.text_color_green, R.drawable.ic_dist_debian);
        assertCell(grid, 0, 1, R.color.text_color_darker_gray, R.drawable.ic_dist_default);
        assertCell(grid, 2, 0, R.color.text_color_red, R.drawable.ic_dist_default);
        assertCell(grid, 4, 0, R.color.text_color_green, R.drawable.ic_dist_ubuntu);

        // Another client moves them all into one group: a pull shows two rows under one header.
        ApiClient api = instance(ApiClient.class);
        // The updates go through ApiClient directly, so the visible grid stays stale until the
        // pull reloads it.
        api.updateLinode(1001, "mail", "Web");
        api.updateLinode(1002, "sandbox", "Web");
        api.updateLinode(1004, "db1", "Web");
        pull(screen.findViewById(R.id.pull_to_refresh_layout));
        // Four Linodes in one Web group, sorted by label, fill two rows: db1 and mail, then
        // sandbox and web1.
        await("pulled", () -> rows(grid).equals(List.of("# Web", "db1|mail", "sandbox|web1")));
        assertEquals(0, grid.getPaddingTop());

        api.deleteLinode(1001);
        // No pull this time: only the ACTION_LINODE_DELETED local broadcast triggers the reload.
        // With mail gone, sandbox moves up beside db1 and web1 sits alone with an empty cell.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Broadcast.ACTION_LINODE_DELETED));
        await("reloaded", () -> rows(grid).equals(List.of("# Web", "db1|sandbox", "web1|-")));
    }

    @Test
    public void anEmptyAccountShowsTheEmptyText() throws Exception {
        signIn("empty", "Empty-pass1");
        View screen = gridScreen(launch(MainMenuActivity.class));
        assertEquals(0, ((ListView) screen.findViewById(R.id.linodes_grid_view)).getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_wrapper).getVisibility());
        // The empty text is the empty_text string formatted with "Linode" in both of its
        // placeholders.
        assertEquals(screen.getContext().getString(R.string.empty_text, "Linode", "Linode"),
                ((TextView) screen.findViewById(android.R.id.empty)).getText().toString());
    }
}
