/*
 * Shows NodeBalancerEditFragment full-screen, passing it the launching intent's extras as
 * arguments, with up acting as finish.
 */
package com.quavivia.manager.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.quavivia.manager.R;
import com.quavivia.manager.fragment.NodeBalancerEditFragment;

public class NodeBalancerEditActivity extends RoboActionBarActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frag_container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only a first launch creates the fragment. A recreated activity already has it restored
        // in R.id.content, so it is not created twice.
        if (savedInstanceState == null) {
            Fragment fragment = new NodeBalancerEditFragment();
            fragment.setArguments(getIntent().getExtras());

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == android.R.id.home) {
            // Up finishes instead of navigating to a parent, returning to the caller.
            finish();
            result  = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
