/*
 * Hosts LinodeResizeFragment alone in the frag_container layout, passing it the launching intent's
 * extras as its arguments, and treats the action bar's up button as a plain finish.
 */
package com.quavivia.manager.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import com.quavivia.manager.R;
import com.quavivia.manager.fragment.LinodeResizeFragment;

public class LinodeResizeActivity extends RoboActionBarActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.frag_container);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    FragmentManager fm = getSupportFragmentManager();
    // The fragment is added only when the container is empty, because after a configuration change
    // the fragment manager has already restored it and adding again would stack a second copy.
    if (fm.findFragmentById(R.id.content) == null) {
      Fragment fragment = Fragment.instantiate(this, LinodeResizeFragment.class.getName(),
          getIntent().getExtras());
      fm.beginTransaction().add(R.id.content, fragment)
          .commit();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result;

    switch (item.getItemId()) {
      case android.R.id.home: {
        // Up closes this screen and returns to whichever activity launched it.
        finish();
        result  = true;
        break;
      }
      default: {
        result = super.onOptionsItemSelected(item);
      }
    }

    return result;
  }
}
