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
}
