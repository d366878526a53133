package com.quavivia.manager.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class NbScratchTest extends AppTestBase {
    static void log(String s) { System.out.println("REC: " + s); }

    static MainMenuActivity openNb() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity a = launch(MainMenuActivity.class);
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        await("open", () -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); });
        ListView nav = (ListView) a.findViewById(R.id.nav_list);
        nav.performItemClick(nav.getAdapter().getView(1, null, nav), 1, 1);
        await("nbs", () -> { drawer.computeScroll(); return shown(a) instanceof NodeBalancersFragment; });
        return a;
    }
    static Fragment shown(MainMenuActivity a) { return a.getSupportFragmentManager().findFragmentById(R.id.fragment_frame); }
    static Fragment pane(MainMenuActivity a, int id) { return shown(a).getChildFragmentManager().findFragmentById(id); }
    static String rows(ListView l) {
        log("detail title after load=" + a.getSupportActionBar().getTitle() + " activity title=" + a.getTitle());
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            View v = l.getAdapter().getView(i, null, l);
            b.append("[").append(texts(v)).append("]");
        }
        return b.toString();
    }
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + (v.getVisibility()==View.VISIBLE?"":"(hidden)") + ";";
        if (v instanceof android.view.ViewGroup) { StringBuilder b = new StringBuilder(); android.view.ViewGroup g=(android.view.ViewGroup)v; for (int i=0;i<g.getChildCount();i++) b.append(texts(g.getChildAt(i))); return b.toString(); }
        return "";
    }
    static void click(AlertDialog d, int which) { d.getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    static String dlg() { AlertDialog d = ShadowAlertDialog.getLatestAlertDialog(); return d == null ? "none" : shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage() + " showing=" + d.isShowing(); }

    static void pull(View list) {
        long t = SystemClock.uptimeMillis();
        int[] loc = new int[2];
        View root = list.getRootView();
        list.getLocationInWindow(loc);
        float x = loc[0] + 10, y = loc[1] + 10;
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 40, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 400, 0));
    }

    @Test
    public void phoneJ6() throws Exception {
        MainMenuActivity a = openNb();
        NodeBalancerListFragment list = (NodeBalancerListFragment) pane(a, R.id.list_frame);
        ListView lv = (ListView) list.getView().findViewById(android.R.id.list);
        await("list", () -> lv.getAdapter().getCount() > 0);
        log("list rows: " + rows(lv) + " title=" + a.getSupportActionBar().getTitle() + " choice=" + lv.getChoiceMode());
        log("list size " + lv.getWidth() + "x" + lv.getHeight());
        // pull
        instance(com.quavivia.manager.ApiClient.class).updateNodeBalancer(5002, "api-renamed", 5);
        pull(lv);
        await("pull reload", () -> rows(lv).contains("api-renamed"));
        log("after server-side rename + pull: " + rows(lv));
        // tap first
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = pane(a, R.id.list_frame);
        log("after tap: pane=" + f.getClass().getSimpleName() + " title=" + a.getSupportActionBar().getTitle());
        NodeBalancerDetailFragment d = (NodeBalancerDetailFragment) f;
        ListView dl = (ListView) d.getView().findViewById(android.R.id.list);
        await("detail", () -> dl.getAdapter().getCount() > 2);
        View header = d.getView().findViewById(R.id.nodebalancer_address4).getRootView();
        log("detail: ipv4=" + ((TextView) d.getView().findViewById(R.id.nodebalancer_address4)).getText()
            + " ipv6=" + ((TextView) d.getView().findViewById(R.id.nodebalancer_address6)).getText()
            + " loc=" + ((TextView) d.getView().findViewById(R.id.nodebalancer_location)).getText());
        log("detail title after load=" + a.getSupportActionBar().getTitle() + " activity title=" + a.getTitle());
        StringBuilder b = new StringBuilder();
        for (int i = 1; i < dl.getAdapter().getCount() - 1; i++) b.append("[").append(texts(dl.getAdapter().getView(i, null, dl))).append("]");
        log("detail configs: " + b);
        View conn = d.getView().findViewById(R.id.connections_graph_wrapper);
        View traffic = d.getView().findViewById(R.id.traffic_graph_wrapper);
        await("graphs", () -> d.getView().findViewById(R.id.connections_graph_progress).getVisibility() != View.VISIBLE
            && d.getView().findViewById(R.id.traffic_graph_progress).getVisibility() != View.VISIBLE);
        log("graphs clickable conn=" + conn.isClickable() + " traffic=" + traffic.isClickable()
            + " thumb drawable=" + ((android.widget.ImageView) d.getView().findViewById(R.id.connections_graph_thumb)).getDrawable());
        log("last graph request: " + (dlg()));
        if (traffic.isClickable()) {
            traffic.performClick();
            GraphActivity g = follow(a, GraphActivity.class);
            log("graph activity title=" + g.getTitle() + " type=" + g.getIntent().getIntExtra("GraphActivity.Type", -1) + " id=" + g.getIntent().getIntExtra("GraphActivity.Id", -1));
            await("graph load", () -> g.findViewById(R.id.graph_short_progress).getVisibility() == View.GONE && g.findViewById(R.id.graph_long_progress).getVisibility() == View.GONE);
            log("graph loaded: short=" + ((android.widget.ImageView) g.findViewById(R.id.graph_short)).getDrawable() + " caption long=" + ((TextView) g.findViewById(R.id.graph_long_caption)).getText());
        }
        // Back
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment back = pane(a, R.id.list_frame);
        log("after back: pane=" + back.getClass().getSimpleName() + " title=" + a.getSupportActionBar().getTitle() + " finishing=" + a.isFinishing());
        NodeBalancerListFragment list2 = (NodeBalancerListFragment) back;
        ListView lv2 = (ListView) list2.getView().findViewById(android.R.id.list);
        await("list2", () -> lv2.getAdapter().getCount() > 0);
        log("list rows again: " + rows(lv2));
    }

    static ListView listView(MainMenuActivity a) {
        NodeBalancerListFragment l = (NodeBalancerListFragment) pane(a, R.id.list_frame);
        return (ListView) l.getView().findViewById(android.R.id.list);
    }

    @Test
    public void phoneAddDeleteEdit() throws Exception {
        MainMenuActivity a = openNb();
        ListView lv = listView(a);
        await("list", () -> lv.getAdapter().getCount() > 0);
        // add
        shown(a).getChildFragmentManager().findFragmentById(R.id.list_frame).onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_nodebalancer));
        AddNodeBalancerActivity add = follow(a, AddNodeBalancerActivity.class);
        TextView total = (TextView) add.findViewById(R.id.total_cost_label);
        await("estimate", () -> total.getText().length() > 0);
        log("add: title=" + add.getTitle() + " estimate(1 month)=" + total.getText() + " dc=" + ((android.widget.Spinner) add.findViewById(R.id.data_center_spinner)).getSelectedItem());
        android.widget.Spinner pay = (android.widget.Spinner) add.findViewById(R.id.payment_spinner);
        pay.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        await("estimate2", () -> total.getVisibility() == View.VISIBLE && !total.getText().toString().equals("x"));
        log("add: estimate(1 year)=" + total.getText() + " vis=" + total.getVisibility());
        android.widget.Spinner dc = (android.widget.Spinner) add.findViewById(R.id.data_center_spinner);
        dc.setSelection(2);
        Fragment addF = add.getSupportFragmentManager().findFragmentById(R.id.content);
        add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_buy));
        log("confirm: " + dlg());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        await("created", () -> add.isFinishing());
        await("list 3", () -> lv.getAdapter().getCount() == 3);
        log("after add list: " + rows(lv));
        // long press delete the new one
        int pos = 2;
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, pos);
        log("long press: " + dlg());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        await("list 2", () -> lv.getAdapter().getCount() == 2);
        log("after delete: " + rows(lv));

        // edit
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        NodeBalancerDetailFragment d = (NodeBalancerDetailFragment) pane(a, R.id.list_frame);
        ListView dl = (ListView) d.getView().findViewById(android.R.id.list);
        await("detail", () -> dl.getAdapter().getCount() > 2);
        shadowOf(Looper.getMainLooper()).idle();
        d.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        NodeBalancerEditActivity edit = follow(a, NodeBalancerEditActivity.class);
        android.widget.EditText label = (android.widget.EditText) edit.findViewById(R.id.nb_label_field);
        android.widget.EditText thr = (android.widget.EditText) edit.findViewById(R.id.nb_conn_throttle_field);
        log("edit: title=" + edit.getTitle() + " label=" + label.getText() + " throttle=" + thr.getText());
        label.setText("");
        label.requestFocus(); shadowOf(edit).setCurrentFocus(label);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        shadowOf(Looper.getMainLooper()).idle();
        log("empty label: error=" + label.getError() + " finishing=" + edit.isFinishing());
        label.setText("web-front");
        thr.setText("25");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        await("edit done", () -> edit.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        log("throttle 25: finishing=" + edit.isFinishing() + " dlg=" + dlg());
        ShadowAlertDialog.reset();
        thr.setText("10");
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        await("edit done2", () -> edit.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        log("throttle 10: finishing=" + edit.isFinishing() + " dlg=" + dlg());
        await("detail title", () -> "web-front".equals(String.valueOf(a.getSupportActionBar().getTitle())));
        log("detail title=" + a.getSupportActionBar().getTitle());
        // delete from edit
        d.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit));
        NodeBalancerEditActivity edit2 = follow(a, NodeBalancerEditActivity.class);
        log("edit2 label=" + ((TextView) edit2.findViewById(R.id.nb_label_field)).getText() + " thr=" + ((TextView) edit2.findViewById(R.id.nb_conn_throttle_field)).getText());
        edit2.findViewById(R.id.delete_nodebalancer_button).performClick();
        log("delete confirm: " + dlg());
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        await("deleted", () -> edit2.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        log("after delete from edit: pane=" + pane(a, R.id.list_frame).getClass().getSimpleName() + " title=" + a.getSupportActionBar().getTitle());
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv3 = listView(a);
        await("list", () -> lv3.getAdapter().getCount() > 0);
        log("after back: " + rows(lv3) + " title=" + a.getSupportActionBar().getTitle());
        log("server list: " + instance(com.quavivia.manager.ApiClient.class).getNodeBalancers().size());
    }
}
