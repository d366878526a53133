package com.quavivia.manager.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.quavivia.manager.R;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.fragment.LinodeEditFragment;

/**
 * Hosts LinodeEditFragment full screen on phones. The fragment only broadcasts a saved edit or a
 * deletion, so this activity closes itself when either broadcast arrives.
 */
public class LinodeEditActivity extends RoboActionBarActivity {

	/**
	 * Any broadcast that passes the filter closes the screen. Its extras are never read.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_container);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.edit_linode);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Broadcast.ACTION_LINODE_CHANGED);
		filter.addAction(Broadcast.ACTION_LINODE_DELETED);
		// The receiver stays registered for the activity's whole life, so a save or delete that
		// arrives while this screen is in the background still finishes it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

		// Only on a fresh start; after recreation the fragment manager restores the fragment.
		if (savedInstanceState == null) {
			Fragment linodeEdit = new LinodeEditFragment();
			// The launching intent's extras are passed on unchanged as the fragment's arguments.
			linodeEdit.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.content, linodeEdit).commit();
		}
	}

	@Override
	protected void onDestroy() {
		// This unregisters before super.onDestroy, matching the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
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
