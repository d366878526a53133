/*
 * Hosts the main screen, made of a navigation drawer listing sections and a single content
 * fragment in fragment_frame. Choosing a section closes and locks the drawer and removes the
 * current fragment if it differs. onDrawerClosed then adds the fragment for the checked list
 * position, unlocks the drawer and restores the title, so the checked position is the state both
 * steps share. The log out entry carries a click listener instead of a fragment and confirms
 * before clearing the datastore and returning to LoginActivity. Back first pops the shown
 * fragment's child back stack.
 */
package com.quavivia.manager.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.inject.Inject;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.fragment.AboutFragment;
import com.quavivia.manager.fragment.AccountFragment;
import com.quavivia.manager.fragment.DnsFragment;
import com.quavivia.manager.fragment.LibraryFragment;
import com.quavivia.manager.fragment.LinodesGridFragment;
import com.quavivia.manager.fragment.NodeBalancersFragment;
import com.quavivia.manager.widget.NavigationAdapter;
import com.quavivia.manager.widget.NavigationDivider;
import com.quavivia.manager.widget.NavigationItem;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class MainMenuActivity extends RoboActionBarActivity
        implements DrawerLayout.DrawerListener
            , AdapterView.OnItemClickListener {

    /**
     * The start edge. Every drawer call passes it, so all of them address the same drawer.
     */
    final private static int GRAVITY_NAV = GravityCompat.START;

    @InjectView(R.id.drawer_layout) private DrawerLayout mDrawerLayout;
    @InjectView(R.id.nav_list) private ListView mNavigationList;
    @Inject private Datastore mDatastore;

    private ActionBarDrawerToggle mDrawerToggle;
    private NavigationAdapter mNavAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_menu);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_navigation,
                R.string.drawer_open,
                R.string.drawer_close);

        // The activity is the drawer listener. It forwards each callback to mDrawerToggle and adds
        // its own title, menu and lock handling.
        mDrawerLayout.setDrawerListener(this);
        mDrawerLayout.setDrawerShadow(R.drawable.nav_drawer_shadow, GRAVITY_NAV);

        List<NavigationItem> navItems = new ArrayList<NavigationItem>();

        navItems.add(new NavigationItem(
                R.string.linodes,
                R.drawable.ic_nav_linodes,
                LinodesGridFragment.class.getName()));
        navItems.add(new NavigationItem(
                R.string.nodebalancers,
                R.drawable.ic_nav_nodebalancers,
                NodeBalancersFragment.class.getName()));
        navItems.add(new NavigationItem(
                R.string.dns,
                R.drawable.ic_nav_dns,
                DnsFragment.class.getName()));
        navItems.add(new NavigationItem(
                R.string.linode_library,
                R.drawable.ic_nav_library,
                LibraryFragment.class.getName()));

        navItems.add(new NavigationDivider());
        navItems.add(new NavigationItem(
                R.string.account,
                R.drawable.ic_nav_account,
                AccountFragment.class.getName()));
        navItems.add(new NavigationItem(
                R.string.about,
                R.drawable.ic_nav_about,
                AboutFragment.class.getName()));
        // This entry has a click listener instead of a fragment name. onItemClick runs the
        // listener and leaves the current fragment in place.
        navItems.add(new NavigationItem(
                R.string.log_out,
                R.drawable.ic_nav_logout,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(MainMenuActivity.this)
                            .setTitle(R.string.confirm_logout_title)
                            .setMessage(R.string.confirm_logout_message)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Clears stored login state before opening login. The
                                            // false extra keeps LoginActivity from playing its
                                            // intro animation, and finish removes this screen.
                                            mDatastore.logOut();

                                            Intent intent = new Intent(MainMenuActivity.this, LoginActivity.class);
                                            intent.putExtra(LoginActivity.EXTRA_IS_FIRST_LAUNCH, false);
                                            startActivity(intent);

                                            finish();
                                        }
                                    })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                    }
                }));

        mNavAdapter = new NavigationAdapter(this, navItems);

        mNavigationList.setAdapter(mNavAdapter);
        mNavigationList.setOnItemClickListener(this);

        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(R.id.fragment_frame);

        // A fresh start shows the first item's fragment. After recreation the restored fragment's
        // index is looked up, so the checked item and title match it.
        int pos = 0;
        if (current == null) {
            current = Fragment.instantiate(this, mNavAdapter.getItem(0).getFragmentName());

            fm.beginTransaction().add(R.id.fragment_frame, current).commit();
        } else {
            pos = mNavAdapter.getIndexOf(current);
        }

        // onDrawerClosed later reads this checked position to choose the fragment to add.
        mNavigationList.setItemChecked(pos, true);
        setTitle(mNavAdapter.getItem(pos).getLabelId());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the drawer icon with the drawer's restored open or closed state once the activity
        // is set up.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result;

        // While the drawer is open the menu is emptied, hiding the section's actions.
        // onDrawerOpened and onDrawerClosed call supportInvalidateOptionsMenu to re-run this
        // check.
        if (mDrawerLayout.isDrawerOpen(GRAVITY_NAV)) {
            menu.clear();
            result = true;
        } else {
            result = super.onPrepareOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app
        // icon touch event, otherwise its up to super
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NavigationItem navItem = mNavAdapter.getItem(position);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.fragment_frame);

        // Action entries run their listener, then the current fragment's entry is checked again.
        // This keeps the list's checked position, which onDrawerClosed reads, on a section rather
        // than on the action.
        if (navItem.getClickListener() != null) {
            navItem.getClickListener().onClick(view);
            int currentIndex = mNavAdapter.getIndexOf(current);
            mNavigationList.setItemChecked(currentIndex, true);

        } else {
            // Close the drawer; the new fragment is added once it has closed
            mDrawerLayout.closeDrawer(GRAVITY_NAV);

            // Keep the drawer locked closed until then
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GRAVITY_NAV);

            // Only a different section removes the current fragment. Picking the section already
            // shown keeps it, and onDrawerClosed then just refreshes the menu. When nothing is
            // shown nothing is removed, and onDrawerClosed adds the chosen fragment.
            if (current != null && !current.getClass().getName().equals(navItem.getFragmentName())) {
                fragmentManager.beginTransaction()
                        .remove(current)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            }
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        mDrawerToggle.onDrawerOpened(drawerView);

        // The title shows the app name while the drawer is open; onDrawerClosed puts back the
        // section's label.
        setTitle(R.string.app_name);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        mDrawerToggle.onDrawerClosed(drawerView);

        // Release the lock
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GRAVITY_NAV);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.fragment_frame);
        // The checked position, set by onCreate or by a list click, decides which section applies.
        NavigationItem navItem = mNavAdapter.getItem(mNavigationList.getCheckedItemPosition());

        // The frame is empty only after onItemClick removed a different section or when nothing
        // was shown. Closing the drawer with the same fragment still present just refreshes the
        // menu.
        if (current == null) {
            // Add the fragment for the checked navigation item
            current = Fragment.instantiate(this, navItem.getFragmentName());

            fragmentManager.beginTransaction()
                    .add(R.id.fragment_frame, current)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .commit();
        } else {
            supportInvalidateOptionsMenu();
        }

        setTitle(navItem.getLabelId());
    }

    @Override
    public void onBackPressed() {
        // Back first steps back inside the shown fragment (a detail shown in place of its list);
        // this support library pops only the activity's own back stack.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        // popBackStackImmediate returns true when it popped a child entry. The default back
        // handling runs only when there was no entry to pop, or no fragment at all.
        if (current == null || !current.getChildFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        mDrawerToggle.onDrawerStateChanged(newState);
    }
}
