/*
 * Hosts NodeEditFragment full screen, handing it this activity's intent extras as arguments and
 * choosing the title by whether a config id extra was supplied; the action bar home item finishes
 * the activity.
 */
package com.quavivia.manager.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.quavivia.manager.R;
import com.quavivia.manager.fragment.NodeEditFragment;

public class NodeEditActivity extends RoboActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_container);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// -1 marks a missing config id extra; it selects edit_node as the title, and any other
		// value selects add_node.
		int configId = getIntent().getIntExtra(NodeEditFragment.EXTRA_CONFIG_ID, -1);
		setTitle(configId == -1 ? R.string.edit_node : R.string.add_node);

		if (savedInstanceState == null) {
			Fragment nodeEdit = new NodeEditFragment();
			nodeEdit.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.content, nodeEdit).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
