/*
 * Lets RoboGuice inject an appcompat activity: onCreate injects the non-view members and then
 * fires OnCreateEvent, view members wait for onContentChanged, and onDestroy discards the
 * activity's injector.
 */
package com.quavivia.manager.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.google.inject.Inject;
import com.google.inject.Key;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;
import roboguice.activity.event.OnCreateEvent;
import roboguice.event.EventManager;
import roboguice.inject.ContentViewListener;
import roboguice.inject.RoboInjector;
import roboguice.util.RoboContext;

/**
 * An appcompat ActionBarActivity that RoboGuice injects, as its RoboFragmentActivity does for
 * plain fragment activities.
 */
public class RoboActionBarActivity extends ActionBarActivity implements RoboContext {
    protected EventManager mEventManager;
    protected HashMap<Key<?>, Object> mScopedObjects = new HashMap<Key<?>, Object>();

    @Inject ContentViewListener mContentViewListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final RoboInjector injector = RoboGuice.getInjector(this);
        mEventManager = injector.getInstance(EventManager.class);
        // Non-view members are injected before super.onCreate, so they are already set when a
        // subclass's onCreate continues after its super call.
        injector.injectMembersWithoutViews(this);
        super.onCreate(savedInstanceState);
        mEventManager.fire(new OnCreateEvent(savedInstanceState));
    }

    @Override
    protected void onDestroy() {
        try {
            // The finally block makes super.onDestroy run even when destroying the injector
            // throws.
            RoboGuice.destroyInjector(this);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Runs after setContentView swaps in the layout, so the views to inject now exist.
        RoboGuice.getInjector(this).injectViewMembers(this);
    }

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return mScopedObjects;
    }
}
