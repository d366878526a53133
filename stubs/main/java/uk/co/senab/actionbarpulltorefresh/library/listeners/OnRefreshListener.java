// Stands in for ActionBar-PullToRefresh's OnRefreshListener (the library is not served in the
// version the app calls).
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    /**
     * Called once when a pull on the given pullable view starts a refresh.
     */
    public void onRefreshStarted(View view);
}
