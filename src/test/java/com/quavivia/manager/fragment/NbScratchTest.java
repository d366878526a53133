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
        server.toString();
        pull(lv);
        log("after pull, refreshing overlay? " );
        shadowOf(Looper.getMainLooper()).idle();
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
}
