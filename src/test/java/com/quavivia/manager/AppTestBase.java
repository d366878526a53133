package com.quavivia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import apistub.ApiServer;

import com.quavivia.manager.activity.MainMenuActivity;
import com.quavivia.manager.widget.NavigationItem;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;

/** Starts the API server stand-in for each test and gives the tests a few ways to wait. */
public abstract class AppTestBase {
    protected ApiServer server;

    @Before
    public void startServer() {
        // The support library's LocalBroadcastManager is a static singleton that outlives a test,
        // and with it the receivers of earlier tests' screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = ApiServer.start(0);
        server.useForApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * AsyncTask work runs on a real thread; its result is delivered when the main looper idles.
     * The looper's clock moves on with each round, so animations and delayed posts run too.
     */
    protected static void await(String what, BooleanSupplier condition) {
        // The limit is 20 s of wall-clock time, because idleFor moves only the looper's clock.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // Each round advances the looper by 20 ms, then sleeps 20 ms of real time so the
            // background thread can work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of ending the wait early.
                throw new AssertionError(e);
            }
        }
        // Runs whatever is still posted once the condition holds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T> T instance(Class<T> type) {
        // Comes from the running application's injector, so the tests resolve types the same way
        // the app's screens do.
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(type);
    }

    /** Signs in with the app's own client and stores what LoginActivity's tasks store. */
    protected static void signIn(String user, String password) throws Exception {
        ApiClient api = instance(ApiClient.class);
        Datastore datastore = instance(Datastore.class);
        datastore.persistApiKey(api.logIn(user, password, null));
        datastore.persistUsername(user);
        api.prefetchLinodeData();
    }

    /**
     * Opens the main menu's drawer and taps the entry at the position, as a user does; for an entry
     * that shows a fragment, waits until the drawer has closed. Robolectric draws no frames, so the
     * drawer slides a step on each computeScroll() the test makes.
     */
    protected static void chooseFromDrawer(MainMenuActivity activity, int position) {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        // Each round makes one slide step; without computeScroll the drawer would not report open.
        await("drawer open", () -> { drawer.computeScroll(); return drawer.isDrawerOpen(GravityCompat.START); });
        ListView nav = (ListView) activity.findViewById(R.id.nav_list);
        // performItemClick needs a row view, so a fresh one from the adapter serves. The id passed
        // is the position.
        nav.performItemClick(nav.getAdapter().getView(position, null, nav), position, position);
        // Entries without a fragment name return at once, with no wait for the drawer.
        if (((NavigationItem) nav.getAdapter().getItem(position)).getFragmentName() != null) {
            await("drawer closed", () -> { drawer.computeScroll(); return !drawer.isDrawerVisible(GravityCompat.START); });
            drawer.computeScroll(); // the frame after the last step clears the scrim, which takes taps
        }
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs create, start, post-create and resume, and makes the window visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Launches the activity that the given one started last, checking its class. */
    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        // Checked by class name, since the started intent names its target by component.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }
}
