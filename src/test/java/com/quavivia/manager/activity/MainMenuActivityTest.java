package com.quavivia.manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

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

    private static Fragment shown(MainMenuActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    @Test
    public void eachDrawerEntrySwapsTheContentAndTitleOnceTheDrawerHasClosed() {
        MainMenuActivity activity = launch(MainMenuActivity.class);
        assertTrue(shown(activity) instanceof LinodesGridFragment);
        assertEquals(activity.getString(R.string.linodes), activity.getSupportActionBar().getTitle());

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
            await(expected.getSimpleName(), () -> expected.isInstance(shown(activity)));
            assertEquals(activity.getString((Integer) entry[2]), activity.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void logOutAsksThenClearsTheKeyAndReturnsToSignIn() {
        MainMenuActivity activity = launch(MainMenuActivity.class);
        chooseFromDrawer(activity, 7);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_logout_title), shadowOf(confirm).getTitle().toString());
        assertFalse(activity.isFinishing());

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(instance(Datastore.class).getApiKey());
        assertEquals("demo", instance(Datastore.class).getUsername());
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).peekNextStartedActivity();
        assertFalse(next.getBooleanExtra(LoginActivity.EXTRA_IS_FIRST_LAUNCH, true));
        LoginActivity login = follow(activity, LoginActivity.class);
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.login_fields_wrapper).getVisibility());
    }
}
