/*
 * Drives the sign-in screen through Robolectric and checks what a user sees and what ends up
 * stored. Each test launches LoginActivity, types into its fields with the focus-aware helper,
 * clicks, and then waits for the asynchronous result: a started activity, a dialog, or the token
 * step. Success is checked through the shared Datastore, which the test base hands out. The tests
 * cover the launcher entry, the enable rules of the buttons, the good, bad, two-factor and
 * remembered-key paths, and the key, username and preloaded lists each path leaves behind.
 */
package com.quavivia.manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;

import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    /** Types into the field as a user does, so it holds the focus (the login click hides its keyboard). */
    private static void type(LoginActivity activity, int field, String text) {
        EditText editText = (EditText) activity.findViewById(field);
        editText.requestFocus();
        shadowOf(activity).setCurrentFocus(editText); // Robolectric's getCurrentFocus reads only this
        editText.setText(text);
    }

    /**
     * True once the activity has asked to start another one. peekNextStartedActivity leaves the
     * intent queued, so follow can still consume it afterwards.
     */
    private static boolean started(LoginActivity activity) {
        return shadowOf(activity).peekNextStartedActivity() != null;
    }

    @Test
    public void launcherShowsTheSignInFormWithLoginEnabledOnlyWhenBothFieldsAreFilled() {
        // Resolves the launcher intent against this package's manifest, so the test fails if
        // another activity becomes the app's entry point.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

        LoginActivity activity = launch(LoginActivity.class);
        View login = activity.findViewById(R.id.login_button);
        // The button starts disabled and needs both fields to be non-empty. Clearing the username
        // after both were filled disables it again.
        assertFalse(login.isEnabled());
        type(activity, R.id.username_field, "demo");
        assertFalse(login.isEnabled());
        type(activity, R.id.password_field, "Demo-pass1");
        assertTrue(login.isEnabled());
        type(activity, R.id.username_field, "");
        assertFalse(login.isEnabled());
        // The two-factor token field stays hidden until the server asks for a token.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.token_field).getVisibility());
    }

    @Test
    public void goodCredentialsStoreTheKeyPreloadAndOpenTheMainMenu() {
        LoginActivity activity = launch(LoginActivity.class);
        type(activity, R.id.username_field, "demo");
        type(activity, R.id.password_field, "Demo-pass1");
        activity.findViewById(R.id.login_button).performClick();
        // Sign-in runs asynchronously, so the test waits for the next activity before it reads the
        // datastore.
        await("main menu", () -> started(activity));

        Datastore datastore = instance(Datastore.class);
        assertTrue(datastore.getApiKey() != null && !datastore.getApiKey().isEmpty());
        assertEquals("demo", datastore.getUsername());
        // The remember-me flag stays false because the test never sets it.
        assertFalse(datastore.getIsRememberMe());
        assertEquals("prepay", datastore.getBillingMethod());
        // A successful login also preloads the plan, data-center, distribution and NodeBalancer
        // lists, so none of them may be empty.
        assertFalse(datastore.getLinodePlans().isEmpty());
        assertFalse(datastore.getDataCenters().isEmpty());
        assertFalse(datastore.getDistributions().isEmpty());
        assertFalse(datastore.getNodeBalancerPlans().isEmpty());
        // The login screen must finish itself, so Back from the main menu does not return to it.
        assertTrue(activity.isFinishing());
        follow(activity, MainMenuActivity.class);
    }

    @Test
    public void wrongPasswordShowsTheLoginFailedDialogAndKeepsTheForm() {
        LoginActivity activity = launch(LoginActivity.class);
        type(activity, R.id.username_field, "demo");
        type(activity, R.id.password_field, "wrong-pass");
        activity.findViewById(R.id.login_button).performClick();
        await("failure dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_failed_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.login_failed_message), shadowOf(dialog).getMessage().toString());
        // On failure no activity is started and no key is stored. The form stays visible and keeps
        // the typed username.
        assertFalse(started(activity));
        assertNull(instance(Datastore.class).getApiKey());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.username_field).getVisibility());
        assertEquals("demo", ((EditText) activity.findViewById(R.id.username_field)).getText().toString());
    }

    @Test
    public void twoFactorAccountAsksForTheTokenThenSignsIn() {
        LoginActivity activity = launch(LoginActivity.class);
        type(activity, R.id.username_field, "tfa");
        type(activity, R.id.password_field, "Tfa-pass1");
        activity.findViewById(R.id.login_button).performClick();
        View tokenField = activity.findViewById(R.id.token_field);
        // For the "tfa" account the first click only reveals the token step, and the login button
        // is hidden in its place.
        await("token step", () -> tokenField.getVisibility() == View.VISIBLE);

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_button).getVisibility());
        View go = activity.findViewById(R.id.token_go_button);
        type(activity, R.id.token_field, "12345");
        // The go button needs a six-character token: five characters leave it disabled, six enable
        // it.
        assertFalse(go.isEnabled());
        type(activity, R.id.token_field, "123456");
        assertTrue(go.isEnabled());
        go.performClick();
        await("main menu", () -> started(activity));
        assertEquals("tfa", instance(Datastore.class).getUsername());
    }

    @Test
    public void rememberedKeyIsTestedAndSkipsTheForm() throws Exception {
        // Signs in outside the UI and turns on remember-me, so a stored key exists before the
        // activity starts.
        signIn("demo", "Demo-pass1");
        instance(Datastore.class).persistIsRememberMe(true);

        LoginActivity activity = launch(LoginActivity.class);
        // With a remembered key the form is hidden at once while the key is tested, and the main
        // menu follows without any typing.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_fields_wrapper).getVisibility());
        await("main menu", () -> started(activity));
        follow(activity, MainMenuActivity.class);
    }
}
