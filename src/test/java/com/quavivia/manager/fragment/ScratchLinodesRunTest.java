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

    @Test public void j3demo() throws Exception { grid("demo", "Demo-pass1"); }
    @Test public void j3empty() throws Exception { grid("empty", "Empty-pass1"); }
    @Test @org.robolectric.annotation.Config(qualifiers = "sw600dp") public void j3tablet() throws Exception { grid("metered", "Metered-pass1"); }
}
