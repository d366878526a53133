// Stands in for ActionBar-PullToRefresh's ActionBarPullToRefresh set-up builder (the library is
// not served in the version the app calls).
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    /**
     * The activity is not needed here: the layout shows its own refresh bar, not one in the
     * activity's action bar.
     */
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private int[] mPullableIds = new int[0];
        private OnRefreshListener mListener;

        /**
         * The ids of the layout's descendants that start a refresh when pulled down at their top.
         */
        public SetupWizard theseChildrenArePullable(int... viewIds) {
            mPullableIds = viewIds;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setUp(mPullableIds, mListener);
        }
    }
}
