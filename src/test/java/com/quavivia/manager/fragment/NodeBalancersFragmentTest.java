/*
 * Robolectric tests for the main menu's NodeBalancers screen. On a phone, the list in list_frame
 * is replaced by a detail pane after a tap; on a sw600dp tablet, the selected NodeBalancer's
 * detail is shown beside the list in detail_frame. The tests cover pull-to-refresh, the detail's
 * addresses, configs and graphs, back navigation, adding with a price estimate, and editing and
 * deleting (through activities on a phone and dialogs on a tablet). They also cover a reload while
 * a confirmation is open, state kept across recreation, and an earlier load answering after a
 * later selection. The static helpers find panes through the shown fragment's child fragment
 * manager and flatten rows into strings; NodeBalancerConfigDetailFragmentTest imports and reuses
 * them.
 */
package com.quavivia.manager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavivia.manager.ApiClient;
import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.AddNodeBalancerActivity;
import com.quavivia.manager.activity.GraphActivity;
import com.quavivia.manager.activity.MainMenuActivity;
import com.quavivia.manager.activity.NodeBalancerEditActivity;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.NodeBalancer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NodeBalancersFragmentTest extends AppTestBase {

    @Before
    public void signInDemo() throws Exception {
        signIn("demo", "Demo-pass1");
    }

    /**
     * Controller of the most recently opened menu, kept so a test can pause, stop, restart and
     * resume it. It is static because openNodeBalancers is static and shared, and each call
     * overwrites it.
     */
    private static ActivityController<MainMenuActivity> menu;

    /** Launches the main menu and chooses the drawer's NodeBalancers entry. */
    static MainMenuActivity openNodeBalancers() {
        // setup runs create, start and resume, so the drawer is usable immediately.
        menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        MainMenuActivity activity = menu.get();
        // Drawer position 1 is taken to be the NodeBalancers entry.
        chooseFromDrawer(activity, 1);
        // The fragment must be in place first, because list() fails until the list pane has a
        // view; only then does the second wait check for rows.
        await("NodeBalancers", () -> shown(activity) instanceof NodeBalancersFragment);
        await("list", () -> list(activity).getAdapter().getCount() > 0);
        return activity;
    }

    static Fragment shown(MainMenuActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    static Fragment pane(MainMenuActivity activity, int frame) {
        // Panes live in the shown fragment's child fragment manager. list_frame holds the list on
        // both layouts, and on a phone it holds the detail after a tap.
        return shown(activity).getChildFragmentManager().findFragmentById(frame);
    }

    static ListView list(MainMenuActivity activity) {
        return (ListView) pane(activity, R.id.list_frame).getView().findViewById(android.R.id.list);
    }

    /** The texts of a list's rows between its first and last index, e.g. the labels. */
    static String rows(ListView list, int from, int toExclusive) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < toExclusive; i++) {
            // Every row ends with '|', so two labels give "web-balancer;|api-balancer;|".
            out.append(texts(list.getAdapter().getView(i, null, list))).append('|');
        }
        return out.toString();
    }

    /**
     * Depth-first walk that adds each TextView's text plus ';'. A TextView's children are not
     * visited, and views that are neither TextViews nor groups add nothing.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + ";";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static String labels(MainMenuActivity activity) {
        return rows(list(activity), 0, list(activity).getAdapter().getCount());
    }

    /** The rows between the header and the footer: a detail's configs, a config's nodes. */
    static String rows(View root) {
        ListView list = (ListView) root.findViewById(android.R.id.list);
        // Skips position 0 and the last position (header and footer), so a list holding only those
        // two gives an empty string.
        return rows(list, 1, list.getAdapter().getCount() - 1);
    }

    static String configs(NodeBalancerDetailFragment detail) {
        return rows(detail.getView());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a row and waits for the phone's detail to replace the list and load. */
    static NodeBalancerDetailFragment tap(MainMenuActivity activity, int position) {
        ListView list = list(activity);
        // Waiting for the position to exist avoids clicking past rows that are still loading.
        await("list", () -> list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // After the idle the detail has replaced the list in list_frame. On a tablet, list_frame
        // still holds the list and this cast fails, so tap is phone-only.
        NodeBalancerDetailFragment detail = (NodeBalancerDetailFragment) pane(activity, R.id.list_frame);
        // Config rows appearing is taken as the sign that the detail has loaded.
        await("detail", () -> !configs(detail).isEmpty());
        return detail;
    }

    static void confirm() {
        // Acts on whichever AlertDialog was shown last, so it must be called right after the
        // confirmation appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a finger down from the top of the view, as pull-to-refresh wants. */
    static void pull(View view) {
        int[] at = new int[2];
        // Window coordinates let the events be sent to the root view and still land on this view.
        // The finger starts 10 pixels inside its top-left corner.
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        // Ten moves, 40 pixels and 10 ms apart, carry the finger 400 pixels down before the up at
        // 200 ms.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + 10 + i * 40, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 410, 0));
    }

    static List<NodeBalancer> onServer() throws Exception {
        return instance(ApiClient.class).getNodeBalancers();
    }

    @Test
    public void phoneListRefreshesShowsADetailWithGraphsAndBackReturnsToTheList() throws Exception {
        MainMenuActivity activity = openNodeBalancers();
        assertEquals("web-balancer;|api-balancer;|", labels(activity));
        // Renaming 5002 on the server leaves the list stale until the pull reloads it.
        instance(ApiClient.class).updateNodeBalancer(5002, "api-renamed", 5);
        pull(list(activity));
        await("refresh", () -> labels(activity).equals("web-balancer;|api-renamed;|"));

        NodeBalancerDetailFragment detail = tap(activity, 0);
        View view = detail.getView();
        assertEquals("web-balancer", activity.getSupportActionBar().getTitle());
        assertEquals("203.0.19.137", text(view, R.id.nodebalancer_address4));
        assertEquals("2001:db8::1389", text(view, R.id.nodebalancer_address6));
        assertEquals("Newark, NJ, USA", text(view, R.id.nodebalancer_location));
        // web-balancer has port 80 http with one node up and one down, and port 443 https with one
        // up.
        assertEquals("Port 80;Protocol: http;Nodes: 1 up, 1 down;|Port 443;Protocol: https;Nodes: 1 up, 0 down;|",
                configs(detail));
        View traffic = view.findViewById(R.id.traffic_graph_wrapper);
        // Both graph wrappers must be clickable before the traffic one is clicked.
        await("graphs", () -> traffic.isClickable() && view.findViewById(R.id.connections_graph_wrapper).isClickable());
        traffic.performClick();
        GraphActivity graph = follow(activity, GraphActivity.class);
        // The traffic graph is started with type 5 and the NodeBalancer id 5001 as Intent extras.
        assertEquals(5, graph.getIntent().getIntExtra("GraphActivity.Type", -1));
        assertEquals(5001, graph.getIntent().getIntExtra("GraphActivity.Id", -1));
        assertEquals(activity.getString(R.string.graph_title_traffic), graph.getTitle());
        await("graph", () -> graph.findViewById(R.id.graph_long_progress).getVisibility() == View.GONE);
        // The daily span's picture from the stats address, not the smaller "unavailable" one
        ImageView daily = (ImageView) graph.findViewById(R.id.graph_long);
        assertTrue(((BitmapDrawable) daily.getDrawable()).getBitmap().getWidth() > 96);

        // On a phone, the first back pops the detail to the list and restores the title without
        // finishing. The second back finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pane(activity, R.id.list_frame) instanceof NodeBalancerListFragment);
        assertEquals(activity.getString(R.string.nodebalancers), activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());
        await("list again", () -> list(activity).getAdapter().getCount() == 2);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneAddShowsTheEstimateAndCreatesThenALongPressDeletesAfterTheConfirm() throws Exception {
        MainMenuActivity activity = openNodeBalancers();
        shadowOf(activity).clickMenuItem(R.id.menu_add_nodebalancer);
        AddNodeBalancerActivity add = follow(activity, AddNodeBalancerActivity.class);
        TextView total = (TextView) add.findViewById(R.id.total_cost_label);
        // The estimate starts at $10.00; payment position 1 changes it to $108.00.
        await("estimate", () -> "$10.00".contentEquals(total.getText()));
        ((Spinner) add.findViewById(R.id.payment_spinner)).setSelection(1);
        await("yearly estimate", () -> "$108.00".contentEquals(total.getText()));
        ((Spinner) add.findViewById(R.id.data_center_spinner)).setSelection(2);

        // Buying asks for a confirmation. The new NodeBalancer is labelled nodebalancer5003 and
        // created in data center id 6, chosen at spinner position 2.
        shadowOf(add).clickMenuItem(R.id.menu_buy);
        confirm();
        await("created", () -> add.isFinishing());
        await("list", () -> labels(activity).equals("web-balancer;|api-balancer;|nodebalancer5003;|"));
        assertEquals(6, onServer().get(2).DATACENTERID);

        ListView list = list(activity);
        // The long-click listener is called directly with a null view. Position 1 is api-balancer
        // at this point.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals(activity.getString(R.string.confirm_delete_nodebalancer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // web-balancer goes elsewhere and the list reloads while the confirm is open; OK still deletes api-balancer.
        instance(ApiClient.class).deleteNodeBalancer(5001);
        // The broadcast reloads the list under the open confirmation, moving api-balancer to
        // position 0.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Broadcast.ACTION_NODEBALANCER_CHANGED));
        await("reload", () -> labels(activity).equals("api-balancer;|nodebalancer5003;|"));
        confirm();
        await("reload", () -> labels(activity).equals("nodebalancer5003;|"));
        // Only nodebalancer5003 remains on the server.
        assertEquals(1, onServer().size());
    }

    @Test
    public void phoneEditChecksTheLabelSavesAndDeletes() throws Exception {
        MainMenuActivity activity = openNodeBalancers();
        tap(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        NodeBalancerEditActivity edit = follow(activity, NodeBalancerEditActivity.class);
        assertEquals(activity.getString(R.string.edit_nodebalancer), edit.getTitle());
        TextView label = (TextView) edit.findViewById(R.id.nb_label_field);
        TextView throttle = (TextView) edit.findViewById(R.id.nb_conn_throttle_field);
        assertEquals("web-balancer", label.getText().toString());
        assertEquals("0", throttle.getText().toString());

        label.setText("");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        // An empty label is refused with a field error and the edit screen stays open.
        assertEquals("Please enter a label.", String.valueOf(label.getError()));
        label.setText("web-front");
        throttle.setText("10");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        await("saved", () -> edit.isFinishing());
        // On a phone, the detail's action bar title follows the saved label.
        await("detail title", () -> "web-front".contentEquals(activity.getSupportActionBar().getTitle()));
        assertEquals(10, onServer().get(0).CLIENTCONNTHROTTLE);

        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        NodeBalancerEditActivity again = follow(activity, NodeBalancerEditActivity.class);
        menu.pause().saveInstanceState(new Bundle()).stop(); // the edit screen covers the menu
        again.findViewById(R.id.delete_nodebalancer_button).performClick();
        confirm();
        await("deleted", () -> again.isFinishing());
        // When the menu comes back after the delete it must show the list and its title, not the
        // deleted NodeBalancer's detail.
        menu.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pane(activity, R.id.list_frame) instanceof NodeBalancerListFragment);
        assertEquals(activity.getString(R.string.nodebalancers), activity.getSupportActionBar().getTitle());
        await("list", () -> labels(activity).equals("api-balancer;|"));
    }

    /** Opens the first NodeBalancer's edit screen, enters the throttle and recreates the screen. */
    private static ActivityController<NodeBalancerEditActivity> editFirstWithThrottleAndRotate(String throttle) {
        MainMenuActivity activity = openNodeBalancers();
        tap(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        ActivityController<NodeBalancerEditActivity> edit = Robolectric.buildActivity(NodeBalancerEditActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        ((TextView) edit.get().findViewById(R.id.nb_conn_throttle_field)).setText(throttle);
        // recreate destroys the screen and rebuilds it from saved state; the returned controller
        // holds the new activity.
        return edit.recreate();
    }

    @Test
    public void anEmptiedThrottleSurvivesARotationAndIsStillReportedOnSave() throws Exception {
        ActivityController<NodeBalancerEditActivity> edit = editFirstWithThrottleAndRotate("");
        TextView throttle = (TextView) edit.get().findViewById(R.id.nb_conn_throttle_field);
        assertEquals("", throttle.getText().toString());
        shadowOf(edit.get()).clickMenuItem(R.id.menu_done);
        // The emptied throttle must come back empty rather than as a default value, so the save
        // still reports it as missing.
        assertEquals("Please enter a connection throttle.", String.valueOf(throttle.getError()));
    }

    @Test
    public void aThrottleWithMoreDigitsThanAnIntHoldsGetsTheServersMessage() throws Exception {
        // 4294967296 is 2^32, too large for an int. The test expects the server's message in an
        // alert and the stored throttle to stay 0.
        ActivityController<NodeBalancerEditActivity> edit = editFirstWithThrottleAndRotate("4294967296");
        shadowOf(edit.get()).clickMenuItem(R.id.menu_done);
        await("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("ClientConnThrottle must be between 0 and 20",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, onServer().get(0).CLIENTCONNTHROTTLE);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletSelectsBesideTheListAndUsesDialogs() throws Exception {
        MainMenuActivity activity = openNodeBalancers();
        ListView list = list(activity);
        NodeBalancerDetailFragment detail = firstShownBeside(activity);
        // The tablet checks row 0 and shows that NodeBalancer beside the list without any tap.
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Selecting row 1 switches the detail to api-balancer's address, while the title stays
        // NodeBalancers.
        await("second shown", () -> "203.0.19.138".equals(text(detail.getView(), R.id.nodebalancer_address4)));
        assertEquals(activity.getString(R.string.nodebalancers), activity.getSupportActionBar().getTitle());

        shadowOf(activity).clickMenuItem(R.id.menu_add_nodebalancer);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = dialog(activity, "dialog");
        await("estimate", () -> "$10.00".contentEquals(((TextView) add.findViewById(R.id.total_cost_label)).getText()));
        // The add dialog's positive button buys, after a confirmation.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        confirm();
        // The overlay is looked up once; the same detail view is reused for all later loads.
        View loading = detail.getView().findViewById(R.id.loading_overlay);
        // The NodeBalancerChanged broadcast reloads the detail too; its edit menu waits for that.
        await("added", () -> list.getAdapter().getCount() == 3 && !add.isShowing() && loading.getVisibility() != View.VISIBLE);

        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = dialog(activity, "dialog");
        // The tablet edit dialog hides its delete button and saves with the neutral button. The
        // second NodeBalancer on the server takes throttle 3.
        assertEquals(View.GONE, edit.findViewById(R.id.delete_nodebalancer_button).getVisibility());
        ((TextView) edit.findViewById(R.id.nb_conn_throttle_field)).setText("3");
        edit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await("saved", () -> !edit.isShowing() && loading.getVisibility() != View.VISIBLE);
        assertEquals(3, onServer().get(1).CLIENTCONNTHROTTLE);

        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting uses the edit dialog's positive button, followed by a confirmation.
        dialog(activity, "dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        confirm();
        // The deleted row's place goes to the next NodeBalancer, which the detail then shows.
        await("deleted", () -> labels(activity).equals("web-balancer;|nodebalancer5003;|")
                && "203.0.19.139".equals(text(detail.getView(), R.id.nodebalancer_address4)));
        // The checked position stays 1, which now holds nodebalancer5003.
        assertEquals(1, list.getCheckedItemPosition());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void aLoadAChangeStartedGivesWayToALaterSelection() throws Exception {
        MainMenuActivity activity = openNodeBalancers();
        ListView list = list(activity);
        NodeBalancerDetailFragment detail = firstShownBeside(activity);
        // Loads now run when the test says, so the change's load can answer after the selection's.
        List<Runnable> loads = new ArrayList<>();
        // Each AsyncTask body is queued instead of run. Load 0 comes from the config-changed
        // broadcast and load 1 from the selection.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Broadcast.ACTION_CONFIG_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, loads.size());
        // The selection's load answers first and the older load last, and the detail must still
        // show api-balancer afterwards.
        loads.get(1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("203.0.19.138", text(detail.getView(), R.id.nodebalancer_address4));
        loads.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("203.0.19.138", text(detail.getView(), R.id.nodebalancer_address4));
    }

    /** The tablet's detail pane, once it shows the first NodeBalancer. */
    static NodeBalancerDetailFragment firstShownBeside(MainMenuActivity activity) {
        NodeBalancerDetailFragment detail = (NodeBalancerDetailFragment) pane(activity, R.id.detail_frame);
        await("first shown", () -> "203.0.19.137".equals(text(detail.getView(), R.id.nodebalancer_address4)));
        return detail;
    }

    /** The panes show their dialogs through NodeBalancersFragment's child fragment manager. */
    static AlertDialog dialog(MainMenuActivity activity, String tag) {
        // Tag "dialog" holds top-level forms and "sub-dialog" holds node forms opened from a
        // config dialog. An unknown tag makes this throw a NullPointerException.
        return (AlertDialog) ((DialogFragment) shown(activity).getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }
}
