/*
 * Checks the main screen's navigation drawer after a demo sign-in that runs before every test. The
 * tests pick drawer entries by position and wait for the fragment in the content frame and the
 * action-bar title to change. They also work the toolbar's drawer toggle by hand, stepping the
 * drawer's animation until it settles. The log-out entry is followed through its confirm dialog
 * back to the sign-in form, checking what the datastore keeps and what it drops.
 */
package com.quavivia.manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.fragment.AboutFragment;
import com.quavivia.manager.fragment.AccountFragment;
import com.quavivia.manager.fragment.DnsFragment;
import com.quavivia.manager.fragment.LibraryFragment;
import com.quavivia.manager.fragment.LinodesGridFragment;
import com.quavivia.manager.fragment.NodeBalancersFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest extends AppTestBase {

    @Before
    public void signInDemo() throws Exception {
        signIn("demo", "Demo-pass1");
    }

    /**
     * The fragment currently placed in the content frame, or null when none is.
     */
    private static Fragment shown(MainMenuActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    @Test
    public void eachDrawerEntrySwapsTheContentAndTitleOnceTheDrawerHasClosed() {
        MainMenuActivity activity = launch(MainMenuActivity.class);
        assertTrue(shown(activity) instanceof LinodesGridFragment);
        assertEquals(activity.getString(R.string.linodes), activity.getSupportActionBar().getTitle());

        // Each row holds a drawer position, the fragment it should show and the title it should
        // set. The last row goes back to position 0, which checks the swap in reverse as well.
        Object[][] entries = {
                {1, NodeBalancersFragment.class, R.string.nodebalancers},
                {2, DnsFragment.class, R.string.dns},
                {3, LibraryFragment.class, R.string.linode_library},
                {5, AccountFragment.class, R.string.account},
                {6, AboutFragment.class, R.string.about},
                {0, LinodesGridFragment.class, R.string.linodes}};
        for (Object[] entry : entries) {
            chooseFromDrawer(activity, (Integer) entry[0]);
            Class<?> expected = (Class<?>) entry[1];
            // The swap happens only after the drawer has closed, so it is awaited rather than
            // checked at once.
            await(expected.getSimpleName(), () -> expected.isInstance(shown(activity)));
            assertEquals(activity.getString((Integer) entry[2]), activity.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void theActionBarsDrawerButtonOpensAndClosesTheDrawer() {
        MainMenuActivity activity = launch(MainMenuActivity.class);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        Toolbar bar = (Toolbar) activity.findViewById(R.id.action_bar);
        // The drawer toggle is the toolbar's ImageButton child. If several exist, the last one
        // found is used, and it stays null if none exists.
        ImageButton button = null;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) button = (ImageButton) bar.getChildAt(i);
        }
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNotNull(button.getDrawable());

        button.performClick();
        // computeScroll moves the drawer's settle animation forward a step each poll; without it
        // the open state would never be reached.
        await("drawer open", () -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); });
        button.performClick();
        // The closed check uses isDrawerVisible, so it passes only once the drawer has slid fully
        // off screen, not merely once it has started closing.
        await("drawer closed", () -> { drawer.computeScroll(); return !drawer.isDrawerVisible(GravityCompat.START); });
    }

    @Test
    public void logOutAsksThenClearsTheKeyAndReturnsToSignIn() {
        MainMenuActivity activity = launch(MainMenuActivity.class);
        // Position 7 is log out. It first asks for confirmation, so nothing is cleared and the
        // activity keeps running until the positive button is clicked.
        chooseFromDrawer(activity, 7);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_logout_title), shadowOf(confirm).getTitle().toString());
        assertFalse(activity.isFinishing());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main looper before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(instance(Datastore.class).getApiKey());
        // Log out drops the API key but keeps the username.
        assertEquals("demo", instance(Datastore.class).getUsername());
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // The default passed is true, so this fails both when the extra is missing and when it is
        // true.
        assertFalse(next.getBooleanExtra(LoginActivity.EXTRA_IS_FIRST_LAUNCH, true));
        LoginActivity login = follow(activity, LoginActivity.class);
        // The sign-in form shows again because remember-me was never set.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_fields_wrapper).getVisibility());
    }
}
