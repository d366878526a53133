package com.quavivia.manager.scratch7;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.*;

import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.*;
import com.quavivia.manager.fragment.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Scratch7Test extends AppTestBase {
    static void p(Object o) { System.out.println("RUN7 " + o); }

    private static MainMenuActivity choose(int position) {
        MainMenuActivity activity = launch(MainMenuActivity.class);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        await("drawer open", () -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); });
        ListView nav = (ListView) activity.findViewById(R.id.nav_list);
        nav.performItemClick(nav.getAdapter().getView(position, null, nav), position, position);
        await("closed", () -> { drawer.computeScroll(); return !drawer.isDrawerVisible(GravityCompat.START); });
        p("title=" + activity.getSupportActionBar().getTitle() + " fragment=" + shown(activity));
        return activity;
    }
    static Fragment shown(android.support.v4.app.FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    static void dumpList(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView h = (TextView) row.findViewById(R.id.section_header);
            TextView t = (TextView) row.findViewById(android.R.id.text1);
            p("  row " + i + " header=" + (h.getVisibility() == View.VISIBLE ? "'" + h.getText() + "'" : "gone") + " text=" + t.getText());
        }
    }

    @Test
    public void library() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity a = choose(3);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        await("lib", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        p("overlay=" + a.findViewById(R.id.loading_overlay).getVisibility());
        dumpList(list);
        // draw
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        Bitmap bm = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(bm));
        p("drawn, children=" + list.getChildCount());
        // click category Web Servers
        int idx = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (((com.quavivia.manager.model.LinodeLibrary.Entry) list.getAdapter().getItem(i)).title.equals("Web Servers")) idx = i;
        list.performItemClick(null, idx, idx);
        Intent next = shadowOf(a).peekNextStartedActivity();
        p("category intent=" + next + " extras=" + next.getExtras());
        LibraryActivity la = follow(a, LibraryActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        p("la title=" + la.getTitle());
        ListView l2 = (ListView) la.findViewById(android.R.id.list);
        dumpList(l2);
        p("l2 overlay=" + la.findViewById(R.id.loading_overlay).getVisibility());
        l2.performItemClick(null, 0, 0);
        LibraryActivity la2 = follow(la, LibraryActivity.class);
        p("la2 title=" + la2.getTitle());
        ListView l3 = (ListView) la2.findViewById(android.R.id.list);
        dumpList(l3);
        l3.performItemClick(null, 1, 1);
        Intent view = shadowOf(la2).getNextStartedActivity();
        p("article intent=" + view);
        list.performItemClick(null, 0, 0);
        p("top article intent=" + shadowOf(a).getNextStartedActivity());
        shadowOf(la).clickMenuItem(android.R.id.home);
        p("up finishes=" + la.isFinishing());
    }

    @Test
    public void accountOwing() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity a = choose(5);
        TextView bal = (TextView) a.findViewById(R.id.account_balance);
        await("bal", () -> bal.getText().length() > 0);
        p("balance=" + bal.getText() + " color=" + Integer.toHexString(bal.getCurrentTextColor())
          + " red=" + Integer.toHexString(a.getResources().getColor(R.color.text_color_red)));
        p("pay=" + a.findViewById(R.id.pay_balance_button).getVisibility() + " credit=" + a.findViewById(R.id.credit_indicator).getVisibility());
        p("usage=" + ((TextView) a.findViewById(R.id.usage_stats)).getText());
        ProgressBar meter = (ProgressBar) a.findViewById(R.id.account_meter);
        p("meter=" + meter.getProgress() + "/" + meter.getMax() + " anim=" + meter.getAnimation());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        p("meter after 3s=" + meter.getProgress());
        a.findViewById(R.id.pay_balance_button).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        p("confirm title=" + shadowOf(d).getTitle() + " msg=" + shadowOf(d).getMessage());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await("paid", () -> ShadowToast.getTextOfLatestToast() != null || ShadowAlertDialog.getLatestAlertDialog() != d);
        p("toast=" + ShadowToast.getTextOfLatestToast() + " balance=" + bal.getText() + " color=" + Integer.toHexString(bal.getCurrentTextColor()) + " pay=" + a.findViewById(R.id.pay_balance_button).getVisibility());
        p("server info after=" + instance(com.quavivia.manager.ApiClient.class).getAccount().BALANCE);
        // update card, phone
        a.findViewById(R.id.update_cc_button).performClick();
        UpdateCardActivity u = follow(a, UpdateCardActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        p("update card title=" + u.getTitle());
        EditText num = (EditText) u.findViewById(R.id.cc_number_field);
        num.requestFocus(); shadowOf(u).setCurrentFocus(num);
        boolean handled = shadowOf(u).clickMenuItem(R.id.menu_done);
        p("done on empty handled=" + handled + " error=" + num.getError() + " finishing=" + u.isFinishing());
        num.setText("4111 1111 1111 1111");
        Spinner month = (Spinner) u.findViewById(R.id.month_spinner);
        Spinner year = (Spinner) u.findViewById(R.id.year_spinner);
        p("months=" + month.getAdapter().getCount() + " first=" + month.getAdapter().getItem(0) + " years=" + year.getAdapter().getCount() + " first=" + year.getAdapter().getItem(0));
        month.setSelection(11); year.setSelection(2);
        shadowOf(u).clickMenuItem(R.id.menu_done);
        await("finish", () -> u.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != d);
        p("finishing=" + u.isFinishing() + " dialog=" + (ShadowAlertDialog.getLatestAlertDialog() == d ? "-" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void accountCreditTablet() throws Exception {
        signIn("metered", "Metered-pass1");
        MainMenuActivity a = choose(5);
        TextView bal = (TextView) a.findViewById(R.id.account_balance);
        await("bal", () -> bal.getText().length() > 0);
        p("balance=" + bal.getText() + " color=" + Integer.toHexString(bal.getCurrentTextColor())
          + " green=" + Integer.toHexString(a.getResources().getColor(R.color.text_color_green)));
        p("pay=" + a.findViewById(R.id.pay_balance_button).getVisibility() + " credit=" + a.findViewById(R.id.credit_indicator).getVisibility());
        p("usage=" + ((TextView) a.findViewById(R.id.usage_stats)).getText());
        a.findViewById(R.id.update_cc_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UpdateCardFragment f = (UpdateCardFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
        p("dialog fragment=" + f + " dialog=" + (f == null ? null : f.getDialog()));
        AlertDialog d = (AlertDialog) f.getDialog();
        EditText num = (EditText) d.findViewById(R.id.cc_number_field);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        p("empty: error=" + num.getError() + " showing=" + d.isShowing());
        num.setText("4111111111111112");
        num.requestFocus(); shadowOf(a).setCurrentFocus(num);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("err", () -> ShadowAlertDialog.getLatestAlertDialog() != d);
        p("bad luhn: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() + " showing=" + d.isShowing() + " posEnabled=" + d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        num.setText("4111111111111111");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("dismiss", () -> !d.isShowing());
        p("good: showing=" + d.isShowing());
        a.findViewById(R.id.pay_balance_button).performClick();
    }

    @Test
    public void about() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity a = choose(6);
        p("version=" + ((TextView) a.findViewById(R.id.version_view)).getText());
        p("call=" + a.findViewById(R.id.call_support_button).getVisibility());
        a.findViewById(R.id.about_attribution).performClick();
        p("attribution=" + shadowOf(a).getNextStartedActivity());
        boolean h = shadowOf(a).clickMenuItem(R.id.menu_info);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        p("info handled=" + h + " dialog=" + (d == null ? null : shadowOf(d).getTitle() + " / " + String.valueOf(shadowOf(d).getMessage()).substring(0, 200)));
    }
}
