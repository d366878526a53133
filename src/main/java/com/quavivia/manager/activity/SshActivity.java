package com.quavivia.manager.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.quavivia.manager.R;
import com.quavivia.manager.fragment.SshFragment;

/**
 * Hosts SshFragment full screen on phones; the fragment finishes this activity once it has
 * handed the connection to an SSH app.
 */
public class SshActivity extends RoboActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_container);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.ssh);

		// Only on a fresh start; after recreation the fragment manager restores the fragment.
		if (savedInstanceState == null) {
			Fragment ssh = new SshFragment();
			// The launching intent's extras become the fragment's arguments unchanged.
			ssh.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.content, ssh).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up just finishes this activity and returns to whatever screen lies beneath it.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
