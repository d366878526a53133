/*
 * Tests the About page, reached by signing in and picking drawer position 6. The test checks the
 * version label built from the package's versionName, the support-call button, the attribution
 * link and the licences dialog from the menu. Whether the call button shows depends on an activity
 * resolving the DIAL intent, so one test registers a resolver through the package manager's shadow
 * and the other asserts that none exists.
 */
package com.quavivia.manager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest extends AppTestBase {

    /**
     * The dial intent shared by both tests: one registers a resolver for it, and the other checks
     * that none resolves it.
     */
    private static final Intent DIAL = new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:555-010-0000"));

    /** Signs in and picks the drawer's About entry. */
    private static MainMenuActivity openAbout() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity activity = launch(MainMenuActivity.class);
        chooseFromDrawer(activity, 6);
        // The fragment is placed after the drawer closes, so the helper waits for its version view
        // to exist.
        await("about", () -> activity.findViewById(R.id.version_view) != null);
        return activity;
    }

    @Test
    public void showsTheVersionCallsSupportOpensTheAttributionAndListsTheLicences() throws Exception {
        // Registers an activity for DIAL, so the fragment finds a dialer and shows the call
        // button.
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "com.example.dialer.Dial";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(DIAL, dialer);
        MainMenuActivity activity = openAbout();
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("v. " + versionName, ((TextView) activity.findViewById(R.id.version_view)).getText().toString());

        View call = activity.findViewById(R.id.call_support_button);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        // filterEquals compares action, data, type, class and categories but not extras, so only
        // the dial target is checked.
        assertTrue(DIAL.filterEquals(shadowOf(activity).getNextStartedActivity()));

        activity.findViewById(R.id.about_attribution).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Only the prefix of the link is checked, so any path under that site passes.
        assertTrue(link.getDataString().startsWith("http://www.appmaker.example/"));

        // clickMenuItem returns true only when the menu item exists and was handled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_info));
        AlertDialog licences = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.licenses_title), shadowOf(licences).getTitle().toString());
        String message = shadowOf(licences).getMessage().toString();
        for (String project : activity.getResources().getStringArray(R.array.apache_licensed_projects)) {
            // Each project name must appear as its own bullet line ending in a newline. The name
            // is passed as the assertion message, so a failure names the missing project.
            assertTrue(project, message.contains("\u2022 " + project + "\n"));
        }
        // The licence text comes last, after the project list.
        assertTrue(message.endsWith(activity.getString(R.string.apache_2_0_license)));
    }

    @Test
    public void withoutADialerTheCallSupportButtonIsHidden() throws Exception {
        // Nothing resolves DIAL here, which confirms that the hidden button comes from the missing
        // dialer rather than from the layout.
        assertEquals(null, RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(DIAL, 0));
        MainMenuActivity activity = openAbout();
        assertEquals(View.GONE, activity.findViewById(R.id.call_support_button).getVisibility());
    }
}
