/*
 * Shows NodeBalancerConfigDetailFragment with the launching intent's extras as its arguments. The
 * title depends on whether a nodebalancer id extra was supplied, and up finishes the screen.
 */
package com.quavivia.manager.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.quavivia.manager.R;
import com.quavivia.manager.fragment.NodeBalancerConfigDetailFragment;

public class NodeBalancerConfigDetailActivity extends RoboActionBarActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frag_container);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // -1 is the value used when the intent carries no id extra.
        int nbId = getIntent().getIntExtra(NodeBalancerConfigDetailFragment.EXTRA_NODEBALANCER_ID, -1);

        setTitle(nbId == -1 ? R.string.edit_config : R.string.add_config);

        // The fragment is created only on first launch; on recreation the fragment manager
        // restores the one already in R.id.content.
        if (savedInstanceState == null) {
            Fragment fragment = new NodeBalancerConfigDetailFragment();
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
            // Up just closes the screen and returns to the caller.
            finish();
            result  = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
