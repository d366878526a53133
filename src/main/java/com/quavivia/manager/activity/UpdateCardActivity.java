/*
 * Shows UpdateCardFragment full screen, and closes when the action bar home item is tapped.
 */
package com.quavivia.manager.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.quavivia.manager.R;
import com.quavivia.manager.fragment.UpdateCardFragment;

public class UpdateCardActivity extends RoboActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frag_container);

		// Runs only on first creation, because after a restore the fragment manager has already
		// re-added the fragment and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.content, new UpdateCardFragment()).commit();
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
