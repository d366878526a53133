package com.quavivia.manager.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.MainMenuActivity;

import oak.SectionAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DnsScratchTest extends AppTestBase {

    static void log(Object o) { System.out.println("SCRATCH " + o); }

    static MainMenuActivity openDns() {
        MainMenuActivity activity = launch(MainMenuActivity.class);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        await("drawer open", () -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); });
        ListView nav = (ListView) activity.findViewById(R.id.nav_list);
        nav.performItemClick(nav.getAdapter().getView(2, null, nav), 2, 2);
        await("dns", () -> { drawer.computeScroll(); return !drawer.isDrawerVisible(GravityCompat.START)
                && activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof DnsFragment; });
        return activity;
    }

    static void dumpList(ListView list) {
        log("list count=" + list.getAdapter().getCount() + " children=" + list.getChildCount() + " visible=" + list.getVisibility());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder sb = new StringBuilder("row " + i + ":");
            dump(row, sb);
            log(sb);
        }
    }

    static void dump(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            sb.append(" [" + t.getText() + (v.getVisibility() != View.VISIBLE ? " (vis " + v.getVisibility() + ")" : "")
                    + (t.getCompoundDrawables()[2] != null ? " >" : "") + "]");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    @Test
    public void listPhone() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity activity = openDns();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        await("domains", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        log("title " + activity.getSupportActionBar().getTitle());
        dumpList(list);
        SectionAdapter<?> adapter = (SectionAdapter<?>) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) log("pinned state " + i + " = " + adapter.getPinnedHeaderState(i));
        log("sections " + java.util.Arrays.toString(adapter.getSectionsWithFullName()));
        Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bm));
        log("overlay " + activity.findViewById(R.id.loading_overlay).getVisibility());
    }

    static void type(android.app.Activity a, View root, int id, String text) {
        android.widget.EditText e = (android.widget.EditText) root.findViewById(id);
        e.requestFocus();
        shadowOf(a).setCurrentFocus(e);
        e.setText(text);
    }

    static String dialogText() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "none" : shadowOf(d).getTitle() + " / " + shadowOf(d).getMessage() + " showing=" + d.isShowing();
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteByLongPressPhone() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity activity = openDns();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        await("domains", () -> list.getAdapter().getCount() > 0);
        boolean handled = list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
        log("long press handled " + handled + " dialog " + dialogText());
        ok();
        log("overlay " + activity.findViewById(R.id.loading_overlay).getVisibility());
        await("reload", () -> list.getAdapter().getCount() == 2);
        dumpList(list);
        log("server domains: " + instance(com.quavivia.manager.ApiClient.class).getDomains());
    }

    @Test
    public void addDomainsPhone() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity activity = openDns();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        await("domains", () -> list.getAdapter().getCount() > 0);
        shadowOf(activity).clickMenuItem(R.id.menu_add_domain);
        com.quavivia.manager.activity.AddDomainActivity add = follow(activity, com.quavivia.manager.activity.AddDomainActivity.class);
        View root = add.findViewById(R.id.content);
        log("add title " + add.getTitle() + " soa vis " + root.findViewById(R.id.soa_field).getVisibility() + " masters vis " + root.findViewById(R.id.masters_field).getVisibility());
        type(add, root, R.id.domain_field, "new-master.com");
        shadowOf(add).clickMenuItem(R.id.menu_done);
        log("empty soa error: " + ((TextView) root.findViewById(R.id.soa_field)).getError() + " finishing " + add.isFinishing());
        type(add, root, R.id.soa_field, "admin@new-master.com");
        shadowOf(add).clickMenuItem(R.id.menu_done);
        await("finish", () -> add.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        log("after save: finishing " + add.isFinishing() + " dialog " + dialogText());
        await("list reload", () -> list.getAdapter().getCount() == 4);
        dumpList(list);

        shadowOf(activity).clickMenuItem(R.id.menu_add_domain);
        com.quavivia.manager.activity.AddDomainActivity add2 = follow(activity, com.quavivia.manager.activity.AddDomainActivity.class);
        View root2 = add2.findViewById(R.id.content);
        android.widget.Spinner sp = (android.widget.Spinner) root2.findViewById(R.id.domain_type_spinner);
        sp.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        log("slave: soa vis " + root2.findViewById(R.id.soa_field).getVisibility() + " masters vis " + root2.findViewById(R.id.masters_field).getVisibility());
        type(add2, root2, R.id.domain_field, "new-slave.org");
        shadowOf(add2).clickMenuItem(R.id.menu_done);
        log("empty masters error: " + ((TextView) root2.findViewById(R.id.masters_field)).getError());
        type(add2, root2, R.id.masters_field, "203.0.113.5\n203.0.113.6");
        shadowOf(add2).clickMenuItem(R.id.menu_done);
        await("finish", () -> add2.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        log("after save: finishing " + add2.isFinishing() + " dialog " + dialogText());
        await("list reload", () -> list.getAdapter().getCount() == 5);
        dumpList(list);
        for (com.quavivia.manager.model.Domain d : instance(com.quavivia.manager.ApiClient.class).getDomains())
            log(d.DOMAIN + " " + d.TYPE + " soa=" + d.SOA_EMAIL + " masters=" + d.MASTER_IPS + " group=" + d.LPM_DISPLAYGROUP);
    }

    @Test
    public void masterRecordsPhone() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity activity = openDns();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        await("domains", () -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = ((DnsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame)).getChildFragmentManager().findFragmentById(R.id.list_frame);
        log("shown " + shown + " title " + activity.getSupportActionBar().getTitle());
        ListView records = (ListView) shown.getView().findViewById(android.R.id.list);
        await("records", () -> records.getAdapter().getCount() > 0 && records.getVisibility() == View.VISIBLE);
        log("title " + activity.getSupportActionBar().getTitle());
        dumpList(records);
        // add button of MX header
        View mxHeader = null;
        for (int i = 0; i < records.getChildCount(); i++) {
            TextView t = (TextView) records.getChildAt(i).findViewById(R.id.res_header_text);
            if (t != null && t.getText().toString().startsWith("MX")) mxHeader = records.getChildAt(i);
        }
        mxHeader.findViewById(R.id.res_header_add).performClick();
        android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
        log("add intent " + next + " extras " + next.getExtras());
        com.quavivia.manager.activity.DomainRecordActivity rec = follow(activity, com.quavivia.manager.activity.DomainRecordActivity.class);
        log("record title " + rec.getTitle());
        View root = rec.findViewById(R.id.content);
        type(rec, root, R.id.record_target_field, "mx2.example.com");
        type(rec, root, R.id.priority_field, "300");
        shadowOf(rec).clickMenuItem(R.id.menu_done);
        log("priority 300 error: " + ((TextView) root.findViewById(R.id.priority_field)).getError());
        type(rec, root, R.id.priority_field, "20");
        shadowOf(rec).clickMenuItem(R.id.menu_done);
        await("finish", () -> rec.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        log("after save: finishing " + rec.isFinishing() + " dialog " + dialogText());
        await("reload", () -> records.getAdapter().getCount() == 16);
        dumpList(records);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        log("after back: " + ((DnsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame)).getChildFragmentManager().findFragmentById(R.id.list_frame) + " title " + activity.getSupportActionBar().getTitle() + " finishing " + activity.isFinishing());
    }
}
