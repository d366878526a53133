package com.quavivia.manager.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.MainMenuActivity;
import com.quavivia.manager.widget.LinodesGridRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScratchLinodesRunTest extends AppTestBase {

    static void log(String s) { System.out.println("RUN> " + s); }

    static String describe(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v instanceof LinodesGridRow) {
                sb.append("[row");
                ViewGroup row = (ViewGroup) v;
                for (int c = 0; c < row.getChildCount(); c++) {
                    View cell = row.getChildAt(c);
                    TextView label = (TextView) cell.findViewById(R.id.linode_label);
                    ImageView icon = (ImageView) cell.findViewById(R.id.linode_icon);
                    if (label.getVisibility() != View.VISIBLE) { sb.append(" (blank, enabled=" + cell.isEnabled() + ")"); continue; }
                    String iconName = v.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
                    sb.append(" ").append(label.getText()).append(" color=").append(Integer.toHexString(label.getCurrentTextColor())).append(" icon=").append(iconName);
                }
                sb.append("]\n");
            } else {
                sb.append("HEADER ").append(((TextView) v).getText()).append("\n");
            }
        }
        return sb.toString();
    }

    static boolean loaded(View root) {
        return root.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE;
    }

    static void pull(View layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 600, 0));
    }

    void grid(String user, String pass) throws Exception {
        signIn(user, pass);
        MainMenuActivity a = launch(MainMenuActivity.class);
        LinodesGridFragment f = (LinodesGridFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        View root = f.getView();
        await("grid", () -> loaded(root));
        ListView list = (ListView) root.findViewById(R.id.linodes_grid_view);
        log(user + ": grid visible=" + (list.getVisibility() == View.VISIBLE) + " count=" + list.getAdapter().getCount() + " paddingTop=" + list.getPaddingTop()
            + " empty wrapper visible=" + (root.findViewById(R.id.empty_wrapper).getVisibility() == View.VISIBLE)
            + " empty text=" + ((TextView) root.findViewById(android.R.id.empty)).getText());
        log("\n" + describe(list));
        log("dialog: " + ShadowAlertDialog.getLatestAlertDialog());
        if (!user.equals("demo")) return;
        // server-side change, then pull
        server.stop();
        log("server stopped; pulling");
        View ptr = root.findViewById(R.id.pull_to_refresh_layout);
        log("ptr size " + ptr.getWidth() + "x" + ptr.getHeight());
        pull(ptr);
        await("error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        log("after pull with server down: dialog message=" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static String vis(View v) { return v.getVisibility()==View.VISIBLE?"visible":v.getVisibility()==View.GONE?"gone":"invisible"; }

    void add(String user, String pass, boolean tablet) throws Exception {
        signIn(user, pass);
        MainMenuActivity a = launch(MainMenuActivity.class);
        LinodesGridFragment f = (LinodesGridFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        View root = f.getView();
        await("grid", () -> loaded(root));
        ListView list = (ListView) root.findViewById(R.id.linodes_grid_view);
        int before = list.getAdapter().getCount();
        shadowOf(a).clickMenuItem(R.id.menu_add_linode);
        android.support.v4.app.FragmentActivity host;
        AddLinodeFragment add;
        if (tablet) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            add = (AddLinodeFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
            host = a;
            log("tablet: dialog fragment=" + add + " showing=" + (add.getDialog() != null && add.getDialog().isShowing()));
        } else {
            com.quavivia.manager.activity.AddLinodeActivity act = follow(a, com.quavivia.manager.activity.AddLinodeActivity.class);
            host = act;
            add = (AddLinodeFragment) act.getSupportFragmentManager().findFragmentById(R.id.content);
            log("phone: AddLinodeActivity title=" + act.getTitle());
        }
        View form = tablet ? add.getDialog().findViewById(R.id.root_password_field).getRootView() : add.getView();
        android.widget.Spinner dc = (android.widget.Spinner) form.findViewById(R.id.data_center_spinner);
        android.widget.Spinner dist = (android.widget.Spinner) form.findViewById(R.id.distribution_spinner);
        android.widget.Spinner plan = (android.widget.Spinner) form.findViewById(R.id.plan_spinner);
        android.widget.Spinner pay = (android.widget.Spinner) form.findViewById(R.id.payment_spinner);
        TextView total = (TextView) form.findViewById(R.id.total_cost_label);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        log("spinners: dc=" + dc.getCount() + " " + dc.getSelectedItem() + ", dist=" + dist.getCount() + " " + dist.getSelectedItem() + ", plan=" + plan.getCount() + " " + plan.getSelectedItem()
            + ", payment " + vis(pay) + " count=" + pay.getCount() + " sel=" + pay.getSelectedItem() + ", total " + vis(form.findViewById(R.id.total_cost_fl)) + " label " + vis(total) + " text=" + total.getText());
        await("estimate", () -> total.getVisibility() == View.VISIBLE || form.findViewById(R.id.total_cost_fl).getVisibility() != View.VISIBLE);
        log("first estimate: " + total.getText());
        plan.setSelection(2);
        await("estimate2", () -> { return total.getVisibility() == View.VISIBLE || form.findViewById(R.id.total_cost_fl).getVisibility() != View.VISIBLE; });
        log("plan -> " + plan.getSelectedItem() + " estimate: " + total.getText());
        if (pay.getVisibility() == View.VISIBLE) {
            pay.setSelection(1);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            await("estimate3", () -> total.getVisibility() == View.VISIBLE);
            log("term -> " + pay.getSelectedItem() + " estimate: " + total.getText());
        }
        dc.setSelection(1); dist.setSelection(1);
        TextView pw = (TextView) form.findViewById(R.id.root_password_field);
        pw.requestFocus();
        Runnable buy = () -> {
            if (tablet) add.getDialog().findViewById(android.R.id.button1).performClick();
            else shadowOf(host).clickMenuItem(R.id.menu_buy);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        };
        buy.run();
        log("empty password: field error=" + pw.getError() + " dialog=" + ShadowAlertDialog.getLatestAlertDialog());
        pw.setText("abcdefg");
        buy.run();
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        log("weak 'abcdefg': field error=" + pw.getError() + " dialog title=" + shadowOf(d).getTitle() + " msg=" + shadowOf(d).getMessage());
        d.dismiss();
        pw.setText("Tr0ub4dor&3");
        buy.run();
        d = ShadowAlertDialog.getLatestAlertDialog();
        log("good: dialog title=" + shadowOf(d).getTitle() + " msg=" + shadowOf(d).getMessage());
        shadowOf(host).setCurrentFocus(pw);
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        if (tablet) await("dismissed", () -> add.getDialog() == null || !add.getDialog().isShowing());
        else await("finish", () -> host.isFinishing());
        log("closed; error dialog=" + (ShadowAlertDialog.getLatestAlertDialog() == d ? "none" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        await("grid reload", () -> list.getAdapter().getCount() != before);
        log("grid now:\n" + describe(list));
        com.quavivia.manager.model.Linode made = instance(com.quavivia.manager.ApiClient.class).getLinodes().get(2);
        com.quavivia.manager.model.Linode full = instance(com.quavivia.manager.ApiClient.class).getLinode(made.LINODEID);
        log("server: new linode " + made.LABEL + " plan=" + made.getPlanId() + " dc=" + made.DATACENTERID + " vendor=" + made.DISTRIBUTIONVENDOR + " configs=" + full.mConfigs + " jobs=" + full.mJobs.size());
    }

    @Test public void j4phone() throws Exception { add("demo", "Demo-pass1", false); }
    @Test @org.robolectric.annotation.Config(qualifiers = "sw600dp") public void j4tablet() throws Exception { add("demo", "Demo-pass1", true); }
    @Test public void j4metered() throws Exception { add("metered", "Metered-pass1", false); }

    public void j3demo() throws Exception { grid("demo", "Demo-pass1"); }
    public void j3empty() throws Exception { grid("empty", "Empty-pass1"); }
    public void j3tablet() throws Exception { grid("metered", "Metered-pass1"); }
}
