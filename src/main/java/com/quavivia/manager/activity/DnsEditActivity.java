package com.quavivia.manager.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.quavivia.manager.R;
import com.quavivia.manager.fragment.DnsEditFragment;

/**
 * Hosts DnsEditFragment as a page on phones; the extras are DnsEditFragment.createArgs'.
 */
public class DnsEditActivity extends RoboActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_container);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.edit_domain);

		// Only on a fresh start; after recreation the fragment manager restores the fragment.
		if (savedInstanceState == null) {
			Fragment fragment = new DnsEditFragment();
			// The extras pass on unchanged as arguments, so a caller builds them exactly as for
			// the dialog.
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up only closes this page, returning to whichever screen opened it.
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
