/*
 * Runs the sign-in screen, which holds a username and password form, a two-factor token form
 * swapped into its place, a spinner and a one-time intro animation. When a remembered API key
 * exists with remember-me on, the form is hidden and RefreshTask tests the key; PreloadDataTask
 * then fetches data and opens MainMenuActivity. Otherwise logIn starts LoginTask, which on success
 * persists the key, the remember-me flag and the username before chaining PreloadDataTask. Error
 * code 44 switches the form to token entry, which back reverses. The nested static tasks read the
 * activity's views and mDatastore through the activity handed to their callbacks.
 */
package com.quavivia.manager.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.google.inject.Inject;
import com.quavivia.manager.BaseTask;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.animation.AnimationHelper;
import com.quavivia.manager.util.DialogHelper;
import com.obvorix.linode.LinodeException;

import roboguice.inject.InjectView;

public class LoginActivity extends RoboActionBarActivity {

    /**
     * Read with a default of true, so only an explicit false, as MainMenuActivity's logout sends,
     * suppresses the intro animation.
     */
    public static final String EXTRA_IS_FIRST_LAUNCH = "LoginActivity_IsFirstLaunch";

    /**
     * Keys for the form state that onSaveInstanceState stores and onCreate restores.
     */
    private static final String EXTRA_REMEMBER_CHECKED = "LoginActivity_RememberChecked";
    private static final String EXTRA_USERNAME = "LoginActivity_Username";
    private static final String EXTRA_PASSWORD = "LoginActivity_Password";

    @InjectView(R.id.login_fields_wrapper) private View mFieldsWrapper;
    @InjectView(R.id.root_view) private View mRootView;
    @InjectView(R.id.login_logo) private View mLogo;
    @InjectView(R.id.welcome_label) private View mWelcomeLabel;
    @InjectView(R.id.remember_me) private CheckBox mRememberMe;
    @InjectView(R.id.username_field) private EditText mUsernameField;
    @InjectView(R.id.password_field) private EditText mPasswordField;
    @InjectView(R.id.login_button) private View mLoginButton;
    @InjectView(R.id.login_progress) private View mSpinner;
    @InjectView(R.id.enter_token_label) private View mTokenLabel;
    @InjectView(R.id.token_field) private EditText mTokenField;
    @InjectView(R.id.token_go_button) private View mTokenGoButton;

    @Inject private Datastore mDatastore;

    /**
     * Every branch of onCreate leaves this non-null, and onWindowFocusChanged relies on that when
     * it unboxes the value.
     */
    private Boolean mShouldAnimate; // null until decided in onCreate
    /**
     * Minimum token length from resources. Both the go button and the token field's editor action
     * wait for at least this many characters.
     */
    private int mTokenLength;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        setContentView(R.layout.login);

        // One watcher serves both credential fields. After every edit it enables the login button
        // only while both fields hold text.
        TextWatcher loginEnableListener = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (mUsernameField.length() > 0 && mPasswordField.length() > 0) {
                    mLoginButton.setEnabled(true);
                } else {
                    mLoginButton.setEnabled(false);
                }
            }
        };

        mUsernameField.addTextChangedListener(loginEnableListener);
        mPasswordField.addTextChangedListener(loginEnableListener);

        mTokenLength = getResources().getInteger(R.integer.two_factor_token_length);

        mTokenField.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mTokenGoButton.setEnabled(mTokenField.length() >= mTokenLength);
            }
        });

        String initialUsername = null;
        String initialPassword = null;

        // On recreation the typed text and checkbox come back from the saved bundle, and the intro
        // animation is switched off so a rotation does not replay it.
        if (savedInstanceState != null) {
            initialUsername = savedInstanceState.getString(EXTRA_USERNAME);
            initialPassword = savedInstanceState.getString(EXTRA_PASSWORD);

            mRememberMe.setChecked(savedInstanceState.getBoolean(EXTRA_REMEMBER_CHECKED));

            mShouldAnimate = false;
        } else {
            // On a fresh start the fields are prefilled from string resources. If either string is
            // empty, only the remembered username is filled in, and only when remember-me is set.
            initialUsername = getString(R.string.debug_username);
            initialPassword = getString(R.string.debug_password);
        }

        if (!initialUsername.isEmpty() && !initialPassword.isEmpty()) {
            mUsernameField.setText(initialUsername);
            mPasswordField.setText(initialPassword);
        } else if (mDatastore.getIsRememberMe()) {
            mUsernameField.setText(mDatastore.getUsername());
        }

        // The keyboard action logs in only when both fields hold text. Returning false leaves the
        // event unconsumed, so the editor's default handling still runs.
        mPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (mUsernameField.length() > 0 && mPasswordField.length() > 0) {
                    logIn();
                }

                return false;
            }
        });

        // Same handling for the token field, gated on the minimum token length instead.
        mTokenField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (mTokenField.length() >= mTokenLength) {
                    logIn();
                }

                return false;
            }
        });

        // One listener serves both the login and token buttons. logIn decides whether to send a
        // token by checking the token field's visibility.
        View.OnClickListener loginClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnimationHelper.hideKeyboard(LoginActivity.this);

                logIn();
            }
        };
        mLoginButton.setOnClickListener(loginClickListener);
        mTokenGoButton.setOnClickListener(loginClickListener);

        // There's a remembered API key, so test it and preload user data in the background
        if (mDatastore.getApiKey() != null && mDatastore.getIsRememberMe()) {
            // Skip the intro animation entirely
            mShouldAnimate = false;
            // The spinner replaces the form while RefreshTask and then PreloadDataTask run. Their
            // failure branches make the form visible again.
            mSpinner.setVisibility(View.VISIBLE);
            mFieldsWrapper.setVisibility(View.INVISIBLE);
            (new RefreshTask(this)).run();
        } else if (mShouldAnimate == null) {
            // Reached only on a fresh start without a usable remembered key. The animation
            // defaults to on when the extra is absent.
            mShouldAnimate = getIntent().getBooleanExtra(EXTRA_IS_FIRST_LAUNCH, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate restores the saved strings only when both are non-empty; otherwise it falls
        // back to the remembered username.
        outState.putString(EXTRA_USERNAME, mUsernameField.getText().toString());
        outState.putString(EXTRA_PASSWORD, mPasswordField.getText().toString());
        outState.putBoolean(EXTRA_REMEMBER_CHECKED, mRememberMe.isChecked());

        super.onSaveInstanceState(outState);
    }

    /**
     * Plays the intro animation once the window has focus, when the views have been measured
     * and positioned on screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // ALSO, do not play the animation in cases where the save instance state flag is set
        if (hasFocus && mShouldAnimate) {
            // Cleared first, so the animation plays once per activity instance and not again on
            // later focus gains.
            mShouldAnimate = false;

            animateFromCenterToTop(mLogo);

            mFieldsWrapper.startAnimation(AnimationUtils.loadAnimation(this, R.anim.login_zoom_anim));
        }
    }

    @Override
    public void onBackPressed() {
        if (mTokenField.getVisibility() == View.VISIBLE) { // Step back from 2FA challenge
            AnimationHelper.fadeInFast(mWelcomeLabel);
            AnimationHelper.fadeInFast(mUsernameField);
            AnimationHelper.fadeInFast(mPasswordField);
            AnimationHelper.fadeInFast(mRememberMe);
            AnimationHelper.fadeInFast(mLoginButton);

            AnimationHelper.fadeOutFast(mTokenLabel, false);
            AnimationHelper.fadeOutFast(mTokenField, false);
            AnimationHelper.fadeOutFast(mTokenGoButton, false);

            // Wipe out code from form
            mTokenField.setText("");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Starts a login request for the api key; displays a spinner while waiting
     */
    private void logIn() {
        // The form fades out and the spinner fades in. LoginTask's failure path fades them back,
        // while success moves on to PreloadDataTask with the spinner still showing.
        AnimationHelper.fadeOutFast(mFieldsWrapper, false);
        AnimationHelper.fadeInFast(mSpinner);

        String username = mUsernameField.getText().toString();
        String password = mPasswordField.getText().toString();
        // A null token means a plain credential login. The token field becomes visible only after
        // the server answers with code 44.
        String token = null;

        // If the token field is visible at the time of tapping LOGIN, send the token along
        if (mTokenField.getVisibility() == View.VISIBLE) {
            token = mTokenField.getText().toString();
        }

        (new LoginTask(this, username, password, token)).run();
    }

    /**
     * Slides the view from a point 40% down the screen up to its laid-out position.
     */
    private void animateFromCenterToTop(View view) {
        // viewLocation[1] is the view's current top on screen. For example, a root height of 1000,
        // a view height of 100 and a view top of 150 give yFrom = 400 - 50 - 150 = 200. The view
        // therefore starts 200 px lower, with its centre 40% down the screen, and then slides up
        // into place.
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);

        // Delta should equal difference between the fixed point at .4 of the way down the screen,
        // and the current position of the view
        int yFrom = (mRootView.getMeasuredHeight() * 4) / 10
                        - view.getMeasuredHeight() / 2
                        - viewLocation[1];

        Resources res = getResources();

        // Translates from yFrom back to zero offset, which is the laid-out position.
        TranslateAnimation anim = new TranslateAnimation(0, 0, yFrom, 0);
        anim.setDuration(res.getInteger(R.integer.login_animation_duration));
        anim.setStartOffset(res.getInteger(R.integer.login_animation_delay));
        anim.setInterpolator(this, android.R.anim.anticipate_overshoot_interpolator);
        anim.setFillAfter(true);
        // fillBefore holds the view at its start offset during the start delay, so it does not
        // show at its final spot first. fillAfter keeps the end state once the animation finishes.
        anim.setFillBefore(true);

        view.startAnimation(anim);
    }


    /**
     * No-op TextWatcher, so the anonymous watchers above only need to override afterTextChanged.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) { }
    }


    /**
     * Calls the login API in exceptionalLabor. onComplete receives either the API key or the
     * LinodeException that stopped the call.
     */
    private static class LoginTask extends BaseTask<LoginActivity, String> {

        private String mUserName;
        private String mPassword;
        private String mToken;

        public LoginTask(LoginActivity activity, String userName, String password, String token) {
            super(activity, activity);

            mUserName = userName;
            mPassword = password;
            mToken = token;
        }

        @Override
        protected String exceptionalLabor() throws LinodeException {
            // Returns the API key. mToken is null unless the two-factor form was showing.
            return mApiClient.logIn(mUserName, mPassword, mToken);
        }

        @Override
        protected void onComplete(LoginActivity activity, String apiKey, LinodeException error) {
            // Nothing happens when isCallerValid rejects the activity. A login that finishes after
            // the screen is gone therefore neither persists the key nor touches views.
            if (isCallerValid(activity)) {
                if (apiKey != null) { // Yay!

                    // The key, remember-me choice and username are written before preloading.
                    // PreloadDataTask is told the user was not already logged in, so it discards
                    // them if preloading fails or the screen is gone by then.
                    activity.mDatastore.persistApiKey(apiKey);
                    activity.mDatastore.persistIsRememberMe(activity.mRememberMe.isChecked());
                    activity.mDatastore.persistUsername(mUserName);

                    (new PreloadDataTask(activity, false)).run();
                } else {
                    // Error code 44 means a two-factor token is required
                    boolean twoFactorMode = error.getErrorCode() == 44;

                    // Any failure other than the two-factor request clears the token, so the next
                    // attempt starts without one.
                    if (!twoFactorMode) {
                        activity.mTokenField.setText("");

                        // Codes 5 and 4 get the login-failed alert, worded for the token when one
                        // was sent. The default code gets a generic error, and any other code
                        // shows the exception's own message.
                        if (error.getErrorCode() == 5
                                || error.getErrorCode() == 4) {
                            int messageRes = (mToken != null)
                                    ? R.string.login_token_failed_message
                                    : R.string.login_failed_message;

                            DialogHelper.showAlert(activity,
                                    R.string.login_failed_title,
                                    messageRes);
                        } else if (error.getErrorCode() == LinodeException.ERROR_CODE_DEFAULT) {
                            DialogHelper.showError(activity, R.string.login_error_generic);
                        } else {
                            DialogHelper.showError(activity, error.getMessage());
                        }
                    }

                    // Diff error, nothing is written to persistent storage
                    activity.mWelcomeLabel.setVisibility(twoFactorMode ? View.INVISIBLE : View.VISIBLE);
                    // In two-factor mode only the token label, field and go button are visible.
                    // Otherwise the credential form returns and the token views hide, so a failed
                    // token attempt also drops back to username and password.
                    activity.mUsernameField.setVisibility(twoFactorMode ? View.INVISIBLE : View.VISIBLE);
                    activity.mPasswordField.setVisibility(twoFactorMode ? View.INVISIBLE : View.VISIBLE);
                    activity.mRememberMe.setVisibility(twoFactorMode ? View.INVISIBLE : View.VISIBLE);
                    activity.mLoginButton.setVisibility(twoFactorMode ? View.INVISIBLE : View.VISIBLE);
                    activity.mTokenLabel.setVisibility(twoFactorMode ? View.VISIBLE : View.INVISIBLE);
                    activity.mTokenField.setVisibility(twoFactorMode ? View.VISIBLE : View.INVISIBLE);
                    activity.mTokenGoButton.setVisibility(twoFactorMode ? View.VISIBLE : View.INVISIBLE);

                    // In both modes the fields come back and the spinner goes away.
                    AnimationHelper.fadeInFast(activity.mFieldsWrapper);
                    AnimationHelper.fadeOutFast(activity.mSpinner);
                }
            }
        }
    }

    /**
     * Fetches Linode data once a key is known, then opens MainMenuActivity. mIsLoggedIn is true
     * when the key was already remembered (from RefreshTask) and false right after LoginTask
     * persisted it.
     */
    private static class PreloadDataTask extends BaseTask<LoginActivity, Boolean> {

        private Datastore mDatastore;
        private boolean mIsLoggedIn;

        public PreloadDataTask(LoginActivity activity, boolean isLoggedIn) {
            super(activity, activity);

            // Kept directly, so logOut can still run after the activity is no longer valid.
            mDatastore = activity.mDatastore;
            mIsLoggedIn = isLoggedIn;
        }

        @Override
        protected Boolean exceptionalLabor() throws LinodeException {
            // A normal return yields true, and onComplete treats a null result as failure.
            mApiClient.prefetchLinodeData();

            return true;
        }

        @Override
        protected void onComplete(LoginActivity activity, Boolean result, LinodeException error) {

            if (isCallerValid(activity)) {
                // Success starts the main menu and finishes this screen, so back does not return
                // to login.
                if (result != null) {
                    Intent mainMenuIntent = new Intent(activity, MainMenuActivity.class);
                    activity.startActivity(mainMenuIntent);

                    activity.finish();
                } else { // Something happened on the first load/login... so, make them login again

                    // Failure restores the form, shows the error and logs out, whether the key was
                    // fresh or remembered.
                    activity.mFieldsWrapper.setVisibility(View.VISIBLE);
                    activity.mSpinner.setVisibility(View.INVISIBLE);

                    DialogHelper.showError(activity, error.getMessage());

                    // Discard the api key we obtained
                    mDatastore.logOut();
                }
            } else if (!mIsLoggedIn) { // Reset persisted data, user has left the screen
                // A remembered key is kept in this case; only a key from a fresh login is
                // discarded.
                mDatastore.logOut();
            }
        }
    }


    /**
     * Tests the stored api key with a light-weight API call; on success, user data is then
     * preloaded
     */
    private static class RefreshTask extends BaseTask<LoginActivity, Boolean> {

        public RefreshTask(LoginActivity activity) {
            super(activity, activity);
        }

        @Override
        protected Boolean exceptionalLabor() throws LinodeException {
            mApiClient.testApiKey();

            return true;
        }

        @Override
        protected void onComplete(LoginActivity activity, Boolean result, LinodeException error) {
            if (isCallerValid(activity)) {
                if (result != null) {
                    (new PreloadDataTask(activity, true)).run();
                } else { // Looks like the api key is invalid, now
                    // Failure brings the form back but does not clear the stored key here, unlike
                    // PreloadDataTask's failure path.
                    activity.mFieldsWrapper.setVisibility(View.VISIBLE);
                    activity.mSpinner.setVisibility(View.INVISIBLE);

                    DialogHelper.showError(activity, error.getMessage());
                }
            }
        }
    }
}
