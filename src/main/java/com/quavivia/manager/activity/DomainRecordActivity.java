package com.quavivia.manager.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.quavivia.manager.R;
import com.quavivia.manager.fragment.DomainRecordFragment;

/**
 * Hosts DomainRecordFragment as a page on phones. The extras are the fragment's: a record type,
 * and either the record to edit or the id of the domain to add it to.
 */
public class DomainRecordActivity extends RoboActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_container);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The same title the fragment gives its dialog: A and AAAA share one, and a record passed
		// in means editing.
		String type = getIntent().getStringExtra(DomainRecordFragment.EXTRA_TYPE);
		if ("A".equals(type) || "AAAA".equals(type)) {
			type = "A/AAAA";
		}
		// Only the presence of the record extra is tested; its content is not read here.
		boolean editing = getIntent().getStringExtra(DomainRecordFragment.EXTRA_RESOURCE) != null;
		// A missing type extra is formatted into the title as the text "null".
		setTitle(getString(editing ? R.string.edit_resource : R.string.add_resource, type));

		// Only on a fresh start; after recreation the fragment manager restores the fragment.
		if (savedInstanceState == null) {
			Fragment fragment = new DomainRecordFragment();
			// Title and form both come from this one bundle, so they cannot disagree about the
			// record type.
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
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
