package com.quavivia.manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;

import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

    @Test
    public void launcherShowsTheSignInFormWithLoginEnabledOnlyWhenBothFieldsAreFilled() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(main, 0);
        assertEquals(LoginActivity.class.getName(), launcher.activityInfo.name);

        LoginActivity activity = launch(LoginActivity.class);
        EditText user = (EditText) activity.findViewById(R.id.username_field);
        EditText password = (EditText) activity.findViewById(R.id.password_field);
        View login = activity.findViewById(R.id.login_button);

        assertFalse(login.isEnabled());
        user.setText("demo");
        assertFalse(login.isEnabled());
        password.setText("Demo-pass1");
        assertTrue(login.isEnabled());
        user.setText("");
        assertFalse(login.isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.token_field).getVisibility());
    }
}
