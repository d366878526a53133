/*
 * Drives the linode detail screen and the screens it opens (edit, power actions, resize, SSH and
 * graphs) through menu clicks, then follow() on each intent they start. Every test signs in as
 * demo first. The helpers wait for loading overlays, find grid cells by label and read the
 * server's job list to see what a power action did. The ids used are 1001 for mail, 1003 for web1
 * and 1004 for db1.
 */
package com.quavivia.manager.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvorix.linode.API_ACTION;
import com.obvorix.linode.LinodeHttpClient;
import com.quavivia.manager.ApiClient;
import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.fragment.GraphHolderFragment;
import com.quavivia.manager.fragment.LinodeEditFragment;
import com.quavivia.manager.widget.LinodesGridRow;


import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LinodeDetailActivityTest extends AppTestBase {


    /**
     * Waits until the fragment in fragment_frame hides its loading overlay, so the caller gets a
     * grid whose rows are loaded.
     */
    private static ListView grid(MainMenuActivity activity) {
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getView();
        await("linodes", () -> root.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE);
        return (ListView) root.findViewById(R.id.linodes_grid_view);
    }

    /** The grid cell showing the label, or null. */
    private static View cell(ListView grid, String label) {
        // Each row is built fresh from the adapter instead of read from the on-screen children, so
        // rows scrolled out of view are searched too. Only LinodesGridRow rows are scanned for
        // cells; other row types are skipped.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            for (int c = 0; row instanceof LinodesGridRow && c < ((ViewGroup) row).getChildCount(); c++) {
                View cell = ((ViewGroup) row).getChildAt(c);
                TextView text = (TextView) cell.findViewById(R.id.linode_label);
                // Only a visible label can match, so a cell whose label is hidden is never
                // returned.
                if (text.getVisibility() == View.VISIBLE && label.contentEquals(text.getText())) return cell;
            }
        }
        return null;
    }

    private static LinodeDetailActivity loaded(LinodeDetailActivity activity) {
        await("linode", () -> activity.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE);
        return activity;
    }

    private static LinodeDetailActivity open(int id, String label) {
        // The id and label go in as the two extras the activity reads; loaded then waits for that
        // activity's own overlay.
        return loaded(launch(LinodeDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), LinodeDetailActivity.class)
                .putExtra("LinodeDetailActivity_Id", id).putExtra("LinodeDetailActivity_Label", label)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickDialog(int button) {
        // Clicks on the latest dialog Robolectric recorded, then idles the main looper so the work
        // the click posts runs before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void aGridCellOpensTheLinodesDetailWhoseEditScreenRenamesAndRegroupsIt() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity main = launch(MainMenuActivity.class);
        ListView grid = grid(main);
        // The click must start the detail activity; follow checks its class and launches it from
        // the recorded intent.
        cell(grid, "web1").performClick();
        LinodeDetailActivity detail = loaded(follow(main, LinodeDetailActivity.class));
        assertEquals("web1", detail.getTitle().toString());
        assertEquals("Running", text(detail, R.id.linode_status));
        assertEquals("Plan 4GB", text(detail, R.id.linode_plan));
        assertEquals("Newark, NJ, USA", text(detail, R.id.linode_location));
        assertEquals("198.51.3.235", text(detail, R.id.linode_ips));
        // The config labels are joined with a newline, in the order the server lists them.
        assertEquals("My Ubuntu 22.04 LTS Profile\nRecovery Profile", text(detail, R.id.linode_configs));
        assertEquals("Disk Resize - Ubuntu 22.04 LTS Disk Image", text(detail, R.id.linode_jobs));

        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        LinodeEditActivity edit = follow(detail, LinodeEditActivity.class);
        TextView label = (TextView) edit.findViewById(R.id.label_edit_text);
        TextView group = (TextView) edit.findViewById(R.id.group_edit_text);
        assertEquals("web1 Web", label.getText() + " " + group.getText());
        // An empty label is refused in place: the error is set and the screen stays open, so the
        // second done click below is the one that saves.
        label.setText("");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        assertEquals("Please enter a label.", label.getError());
        label.setText("web-main");
        group.setText("Frontend");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // Neither screen is relaunched by the test, so the still-open detail and the grid from the
        // start must both reload on their own to show the new label.
        await("edit closes", edit::isFinishing);
        await("detail reloads", () -> "web-main".contentEquals(detail.getTitle()));
        await("grid reloads", () -> cell(grid, "web-main") != null);
    }

    @Test
    public void powerActionsFollowTheServerAndBootAsksForAConfigOnlyWhenThereAreSeveral() throws Exception {
        signIn("demo", "Demo-pass1");
        LinodeDetailActivity web = open(1003, "web1");
        shadowOf(web).clickMenuItem(R.id.menu_shutdown);
        // The status is polled until it reads what the server reports after the shutdown.
        await("off", () -> "Powered off".equals(text(web, R.id.linode_status)));

        shadowOf(web).clickMenuItem(R.id.menu_boot);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // web1 has two configs, so boot opens a chooser listing both. Picking index 1 boots the
        // Recovery Profile, and the server's last job then names it.
        assertArrayEquals(new CharSequence[] {"My Ubuntu 22.04 LTS Profile", "Recovery Profile"}, shadowOf(chooser).getItems());
        shadowOf(chooser).clickOnItem(1);
        await("on", () -> "Running".equals(text(web, R.id.linode_status)));
        assertEquals("System Boot - Recovery Profile", lastJob(1003));

        LinodeDetailActivity mail = open(1001, "mail");
        shadowOf(mail).clickMenuItem(R.id.menu_reboot);
        // mail has a single config: the latest dialog is still the earlier chooser, which shows
        // that reboot opened none, and the job names that one profile.
        assertSame(chooser, ShadowAlertDialog.getLatestAlertDialog());
        await("rebooted", () -> lastJob(1001).equals("System Reboot - My Debian 12 Profile"));
    }

    private static String lastJob(int linodeId) {
        try {
            JSONArray jobs = instance(LinodeHttpClient.class).execute(instance(Datastore.class).getApiKey(),
                    API_ACTION.LINODE_JOB_LIST, new BasicNameValuePair("LinodeID", Integer.toString(linodeId))).getDataAsJSONArray();
            // An empty job list gives "", so callers can compare strings without a null check;
            // otherwise the last entry in the server's list is read.
            return jobs.length() == 0 ? "" : jobs.getJSONObject(jobs.length() - 1).getString("LABEL");
        } catch (Exception e) {
            // Checked exceptions become AssertionError so the helper can be used inside await's
            // lambda.
            throw new AssertionError(e);
        }
    }

    @Test
    public void resizeOffersOnlyBiggerPlansWithAnEstimateEachAndResizesAfterTheConfirm() throws Exception {
        signIn("demo", "Demo-pass1");
        LinodeDetailActivity detail = open(1003, "web1");
        shadowOf(detail).clickMenuItem(R.id.menu_resize);
        LinodeResizeActivity resize = follow(detail, LinodeResizeActivity.class);
        ListView plans = (ListView) resize.findViewById(android.R.id.list);
        TextView cost = (TextView) resize.findViewById(R.id.resize_cost_label);
        // web1 is on Plan 4GB, and only two plans are listed, starting at Plan 8GB for $40.00 a
        // month, so smaller and equal plans are left out.
        assertEquals(2, plans.getCount());
        assertEquals("Plan 8GB ($40.00 / Month)", plans.getItemAtPosition(0).toString());
        await("estimate", () -> cost.getVisibility() == View.VISIBLE);
        String first = cost.getText().toString();
        plans.performItemClick(plans.getAdapter().getView(1, null, plans), 1, 1);
        // Comparing with the first estimate's text makes sure the wait ends on the second plan's
        // estimate, not the old one still on screen.
        await("second estimate", () -> cost.getVisibility() == View.VISIBLE && !first.contentEquals(cost.getText()));

        shadowOf(resize).clickMenuItem(R.id.menu_buy);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        await("resize closes", resize::isFinishing);
        // After the confirm, the detail screen must show Plan 16GB, the second plan that was
        // picked.
        await("detail reloads", () -> "Plan 16GB".equals(text(detail, R.id.linode_plan)));
    }

    @Test
    public void resizeOnTheLargestPlanOpensAnEmptyListAndBuyDoesNothing() throws Exception {
        signIn("demo", "Demo-pass1");
        // db1 is first resized to plan 5 through ApiClient; the test relies on no larger plan
        // existing, so the resize list comes up empty.
        instance(ApiClient.class).resizeLinode(1004, 5);
        LinodeDetailActivity detail = open(1004, "db1");
        shadowOf(detail).clickMenuItem(R.id.menu_resize);
        LinodeResizeActivity resize = follow(detail, LinodeResizeActivity.class);
        assertEquals(0, ((ListView) resize.findViewById(android.R.id.list)).getCount());
        shadowOf(resize).clickMenuItem(R.id.menu_buy);
        idle();
        // With no plan listed, buy opens no confirm dialog and leaves the screen open.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(resize.isFinishing());
    }

    @Test
    public void anSshPortWithMoreDigitsThanAnIntHoldsGetsTheRangeMessage() throws Exception {
        signIn("demo", "Demo-pass1");
        LinodeDetailActivity detail = open(1003, "web1");
        shadowOf(detail).clickMenuItem(R.id.menu_ssh);
        SshActivity ssh = follow(detail, SshActivity.class);
        TextView port = (TextView) ssh.findViewById(R.id.port_field);
        // Eleven digits go past the int range, so the text cannot be parsed as an int; the
        // expected result is the same range error as for 0, not a crash.
        port.setText("99999999999");
        ssh.findViewById(R.id.connect_button).performClick();
        assertEquals("Port must be a value between 1 and 65535.", port.getError());
    }

    @Test
    public void sshChecksPortAndUserThenOpensAnSshLinkOrSaysNoAppCanOpenIt() throws Exception {
        signIn("demo", "Demo-pass1");
        LinodeDetailActivity detail = open(1003, "web1");
        shadowOf(detail).clickMenuItem(R.id.menu_ssh);
        SshActivity ssh = follow(detail, SshActivity.class);
        TextView port = (TextView) ssh.findViewById(R.id.port_field);
        TextView user = (TextView) ssh.findViewById(R.id.username_field);
        View connect = ssh.findViewById(R.id.connect_button);
        port.setText("");
        connect.performClick();
        assertEquals("Please enter a port.", port.getError());
        port.setText("0");
        connect.performClick();
        assertEquals("Port must be a value between 1 and 65535.", port.getError());
        port.setText("2222");
        user.setText("");
        connect.performClick();
        assertEquals("Please enter a username.", user.getError());
        // Once the port is valid its error is cleared, and nothing is started while the username
        // is empty.
        assertNull(port.getError());
        assertNull(shadowOf(ssh).getNextStartedActivity());

        user.setText("admin");
        // With checkActivities(true), starting an intent that no activity resolves fails; the SSH
        // screen then shows the ssh_alert dialog and stays open. With checking off, the link is
        // started and the screen finishes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        connect.performClick();
        assertEquals(ssh.getString(R.string.ssh_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(ssh.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        connect.performClick();
        Intent link = shadowOf(ssh).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("ssh://admin@198.51.3.235:2222/"));
        assertTrue(ssh.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletEditIsADialogWhoseDeleteClosesTheDetailAndDropsTheLinodeFromTheGrid() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity main = launch(MainMenuActivity.class);
        ListView grid = grid(main);
        cell(grid, "web1").performClick();
        LinodeDetailActivity detail = loaded(follow(main, LinodeDetailActivity.class));
        shadowOf(detail).clickMenuItem(R.id.menu_edit);
        idle();
        assertNull(shadowOf(detail).getNextStartedActivity());
        Fragment edit = detail.getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog dialog = (AlertDialog) ((LinodeEditFragment) edit).getDialog();
        // In the dialog form the layout's delete button is gone. The dialog's positive button
        // takes its place, and a second confirm dialog comes before the delete.
        assertEquals(View.GONE, dialog.findViewById(R.id.delete_linode_button).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        await("detail closes", detail::isFinishing);
        assertFalse(dialog.isShowing());
        // The grid must lose web1 and still show mail, so an empty or unloaded grid does not pass.
        await("grid drops it", () -> cell(grid, "web1") == null && cell(grid, "mail") != null);
    }

    @Test
    public void graphsShowTheShortAndLongSpanAndLandscapeShowsTheLargerPairWithoutReloading() throws Exception {
        signIn("demo", "Demo-pass1");
        LinodeDetailActivity detail = open(1003, "web1");
        shadowOf(detail).clickMenuItem(R.id.menu_graph_network);
        ActivityController<GraphActivity> controller =
                Robolectric.buildActivity(GraphActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        GraphActivity graphs = controller.get();
        assertEquals("Network", graphs.getTitle().toString());
        assertEquals("Last 8 hours", text(graphs, R.id.graph_short_caption));
        assertEquals("Last 14 days", text(graphs, R.id.graph_long_caption));
        DisplayMetrics portrait = new DisplayMetrics();
        portrait.setTo(graphs.getResources().getDisplayMetrics());
        await("graphs", () -> width(controller, R.id.graph_short) > 0 && width(controller, R.id.graph_long) > 0);
        // The short graph's bitmap width in pixels equals the portrait screen width in dp. For
        // example, a 720-pixel-wide screen at density 2.0 gives a bitmap 360 wide.
        assertEquals(Math.round(portrait.widthPixels / portrait.density), width(controller, R.id.graph_short));
        Fragment holder = graphs.getSupportFragmentManager().findFragmentByTag("GraphActivity.Holder");
        // Waiting for slot 3 of the holder's graphs, the larger pair, lets the recreate below show
        // landscape graphs without a new load.
        await("larger pair loaded", () -> ((GraphHolderFragment) holder).getGraphs()[3] != null);

        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        // The holder survives the recreate as the same object, and the short graph's width is now
        // the portrait height in dp, which is the landscape screen width.
        assertSame(holder, controller.get().getSupportFragmentManager().findFragmentByTag("GraphActivity.Holder"));
        assertEquals(Math.round(portrait.heightPixels / portrait.density), width(controller, R.id.graph_short));
        assertTrue(width(controller, R.id.graph_long) > 0);
    }

    /** Width of the bitmap an image view shows, 0 while it shows none. */
    private static int width(ActivityController<GraphActivity> controller, int id) {
        ImageView image = (ImageView) controller.get().findViewById(id);
        // Only a visible ImageView holding a BitmapDrawable counts; any other drawable reads as 0,
        // which keeps the await polling.
        return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() : 0;
    }
}
