/*
 * Robolectric tests that drive the DNS screen of the main menu through its views on phone and
 * sw600dp tablet layouts, covering the domain list, a master's records, and the add and edit
 * forms. The static helpers open the screen, find the panes in the DNS fragment's child fragment
 * manager, flatten list rows into comparable text, tap rows, press dialog buttons and read domains
 * back through ApiClient. DomainRecordFragmentTest reuses these helpers. Every menu controller
 * that openDns opens is kept in OPEN, so closeAll can tear each one down after each test in either
 * class.
 */
package com.quavivia.manager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavivia.manager.ApiClient;
import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.AddDomainActivity;
import com.quavivia.manager.activity.DnsEditActivity;
import com.quavivia.manager.activity.MainMenuActivity;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.Domain;

import java.util.ArrayList;
import java.util.List;

import oak.widget.SectionListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DnsFragmentTest extends AppTestBase {
    private static final List<ActivityController<?>> OPEN = new ArrayList<>();

    /** Receivers stay on a LocalBroadcastManager that outlives the test until their fragments go. */
    @After
    public void closeMenus() {
        closeAll();
    }

    /**
     * Drives each controller through pause, stop and destroy in the order the Android lifecycle
     * runs them. The list is cleared afterwards because it is static, and a destroyed controller
     * must not be driven again by a later test.
     */
    static void closeAll() {
        for (ActivityController<?> menu : OPEN) {
            menu.pause().stop().destroy();
        }
        OPEN.clear();
    }

    /** Signs in, opens the main menu and chooses DNS in the drawer; waits for the domains. */
    static MainMenuActivity openDns(String user, String password) throws Exception {
        signIn(user, password);
        // setup() takes the activity through create, start and resume. The controller is added to
        // OPEN before any waiting, so @After still destroys it if a wait fails.
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        OPEN.add(menu);
        MainMenuActivity activity = menu.get();
        chooseFromDrawer(activity, 2);
        // The conditions short-circuit in this order: pane() calls getChildFragmentManager on the
        // outer fragment, so the instanceof check guards it while that fragment is absent. A
        // hidden loading_overlay is read as the finished load.
        await("domains", () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame) instanceof DnsFragment
                && pane(activity, R.id.list_frame) instanceof DnsListFragment
                && pane(activity, R.id.list_frame).getView().findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE);
        return activity;
    }

    static Fragment pane(MainMenuActivity activity, int frame) {
        // The list and detail panes are children of the DNS fragment, so they are looked up in its
        // child fragment manager, not in the activity's manager.
        Fragment dns = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        return dns.getChildFragmentManager().findFragmentById(frame);
    }

    static ListView list(MainMenuActivity activity, int frame) {
        // Both panes use android.R.id.list, so one helper reads the domain list or the record
        // list.
        return (ListView) pane(activity, frame).getView().findViewById(android.R.id.list);
    }

    /** The shown texts of each row (" >" for a disclosure arrow), rows joined by ", ". */
    static String rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convertView makes the adapter build a fresh row each time, so no recycled
            // view state leaks between rows.
            texts(list.getAdapter().getView(i, null, list), row);
            // trim drops the leading space that texts() puts before each piece. For example, group
            // "Clients" plus a domain with a right drawable builds " Clients client-shop.net >"
            // and becomes "Clients client-shop.net >".
            rows.add(row.toString().trim());
        }
        return String.join(", ", rows);
    }

    private static void texts(View view, StringBuilder row) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden group
        // headers and hidden buttons add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            // getCompoundDrawables() returns left, top, right and bottom, so index 2 is the
            // right-hand arrow. A Button is a TextView, so a section header's add button adds its
            // label here.
            row.append(' ').append(text.getText()).append(text.getCompoundDrawables()[2] != null ? " >" : "");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }

    static int find(ListView list, String row) {
        // Positions match adapter order because rows() walks the adapter in order. The result is
        // -1 when no row has exactly this text.
        return List.of(rows(list).split(", ")).indexOf(row);
    }

    static void tap(ListView list, String row) {
        int position = find(list, row);
        // The row's position is passed as its id too. Idling the main looper runs the work the
        // click posts, such as fragment transactions and activity starts, before the caller
        // asserts.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A field of a form's view, screen (phones) or dialog (tablets). */
    static TextView field(Object root, int id) {
        // A root that is neither a View nor an Activity is cast to Dialog, so any other type fails
        // with ClassCastException.
        return (TextView) (root instanceof View ? ((View) root).findViewById(id) : root instanceof Activity
                ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id));
    }

    /** Presses a button of the last alert (a confirm, or a form's dialog on tablets). */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted, such as a following confirm dialog or a reload, before the
        // next press or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Domain domain(String name) throws Exception {
        // A linear scan matching DOMAIN exactly. It returns null when nothing matches, and the
        // tests assert that after deletes.
        for (Domain domain : instance(ApiClient.class).getDomains()) {
            if (domain.DOMAIN.equals(name)) {
                return domain;
            }
        }
        return null;
    }

    /** Draws the list and gives the pinned header's text ("-" when none was bound) and top. */
    private static String pinned(ListView list, int position, int offset) throws Exception {
        // setSelectionFromTop places the row at position offset pixels below the list's top. A
        // negative offset leaves the row partly scrolled out.
        list.setSelectionFromTop(position, offset);
        shadowOf(Looper.getMainLooper()).idle();
        // mHeaderView is private in SectionListView, so reflection is the only way to reach the
        // pinned header.
        java.lang.reflect.Field view = SectionListView.class.getDeclaredField("mHeaderView");
        view.setAccessible(true);
        TextView header = (TextView) view.get(list);
        // Writing "-" first marks the header: if drawing binds no section, the text stays "-".
        header.setText("-");
        // Drawing into a bitmap the size of the list makes SectionListView bind and position its
        // header during the draw.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // A negative top means the next section's header has pushed the pinned one partly above
        // the list.
        return header.getText() + (header.getTop() < 0 ? " pushed" : "");
    }

    @Test
    public void domainsAreSectionedByGroupWithAPinnedHeaderAndPullToRefresh() throws Exception {
        // Signing in first lets the API be seeded before the menu loads. openDns signs in again
        // with the same account.
        signIn("demo", "Demo-pass1");
        ApiClient api = instance(ApiClient.class);
        for (int i = 0; i < 9; i++) {
            api.createDomain("web" + i + ".net", "hostmaster@web.net", "", "master");
            Domain web = domain("web" + i + ".net");
            // The last argument is the group that the list shows as the row prefix "Web".
            api.updateDomain(web.DOMAINID, web.DOMAIN, "", -1, "", "Web");
        }
        MainMenuActivity activity = openDns("demo", "Demo-pass1");
        ListView list = list(activity, R.id.list_frame);
        // Ungrouped domains come first, then each group's name before its first domain. Masters
        // such as example.com carry the " >" arrow; the slave example.org does not.
        assertTrue(rows(list).startsWith("example.com >, Clients client-shop.net >, example.org, Web web0.net >, web1.net >"));

        // Rows at positions 0 to 3 are example.com, client-shop.net, example.org and web0.net. Row
        // 2 is the last row of Clients, so at offset -20 the Web header below pushes the Clients
        // header up.
        assertEquals("-", pinned(list, 0, 0)); // the group without a name has no header
        assertEquals("Clients", pinned(list, 1, 0));
        assertEquals("Clients pushed", pinned(list, 2, -20)); // its last row scrolls out under it
        assertEquals("Web", pinned(list, 3, 0));

        // The domain is deleted straight on the API, with no broadcast, so only the pull gesture
        // can make the list drop it.
        api.deleteDomain(domain("example.org").DOMAINID);
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        View pull = activity.findViewById(R.id.pull_to_refresh_layout);
        long now = SystemClock.uptimeMillis();
        // Each step is an action and a y coordinate at x 100, all with the same timestamp. The
        // finger goes down at y 30 and drags to y 600, 570 pixels downward, before lifting.
        for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, 30}, {MotionEvent.ACTION_MOVE, 80},
                {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(now, now, (int) step[0], 100, step[1], 0));
        }
        await("refresh", () -> rows(list).startsWith("example.com >, Clients client-shop.net >, Web web0.net >"));
    }

    @Test
    public void longPressDeletesADomainAfterTheConfirm() throws Exception {
        MainMenuActivity activity = openDns("demo", "Demo-pass1");
        ListView list = list(activity, R.id.list_frame);
        // Returning true means the long press was consumed. client-shop.net is at position 1 at
        // this point.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, find(list, "Clients client-shop.net >"), 0));
        assertEquals(activity.getString(R.string.confirm_delete_domain),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A domain added elsewhere reloads the list while the confirm is open; OK still deletes client-shop.net.
        instance(ApiClient.class).createDomain("aaa.net", "hostmaster@aaa.net", "", "master");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Broadcast.ACTION_DNS_CHANGED));
        // aaa.net sorts first, so client-shop.net moves from position 1 to 2 in the reloaded list.
        // That position shift is what the next press is checked against.
        await("reload", () -> rows(list).startsWith("aaa.net >"));
        press(DialogInterface.BUTTON_POSITIVE);
        // example.org, now at the old position 1, survives. So the confirm deletes the domain that
        // was long-pressed, not the row at its old position.
        await("reload", () -> rows(list).equals("aaa.net >, example.com >, Clients example.org"));
        assertEquals(null, domain("client-shop.net"));
    }

    @Test
    public void addsAMasterThatNeedsAnSoaEmailAndASlaveThatNeedsMasters() throws Exception {
        MainMenuActivity activity = openDns("demo", "Demo-pass1");
        ListView list = list(activity, R.id.list_frame);
        shadowOf(activity).clickMenuItem(R.id.menu_add_domain);
        AddDomainActivity add = follow(activity, AddDomainActivity.class);
        field(add, R.id.domain_field).setText("new-master.com");
        shadowOf(add).clickMenuItem(R.id.menu_done);
        assertEquals("Please enter an email address.", field(add, R.id.soa_field).getError());
        field(add, R.id.soa_field).setText("admin@new-master.com");
        shadowOf(add).clickMenuItem(R.id.menu_done);
        // No broadcast is sent by the test here, so the list reload below comes from the form's
        // save.
        await("saved", add::isFinishing);
        await("reload", () -> rows(list).startsWith("example.com >, new-master.com >, Clients"));
        assertEquals("admin@new-master.com", domain("new-master.com").SOA_EMAIL);

        shadowOf(activity).clickMenuItem(R.id.menu_add_domain);
        AddDomainActivity slave = follow(activity, AddDomainActivity.class);
        ((Spinner) slave.findViewById(R.id.domain_type_spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, slave.findViewById(R.id.soa_field).getVisibility());
        field(slave, R.id.domain_field).setText("new-slave.org");
        shadowOf(slave).clickMenuItem(R.id.menu_done);
        assertEquals("Please enter at least one IP address.", field(slave, R.id.masters_field).getError());
        // Masters are entered one per line and come back from the API joined with ";".
        field(slave, R.id.masters_field).setText("203.0.113.5\n203.0.113.6");
        shadowOf(slave).clickMenuItem(R.id.menu_done);
        await("saved", slave::isFinishing);
        await("reload", () -> rows(list).startsWith("example.com >, new-master.com >, new-slave.org, Clients"));
        assertEquals("slave 203.0.113.5;203.0.113.6", domain("new-slave.org").TYPE + " " + domain("new-slave.org").MASTER_IPS);
    }

    @Test
    public void masterOpensItsRecordsInPlaceOfTheListAndBackReturns() throws Exception {
        MainMenuActivity activity = openDns("demo", "Demo-pass1");
        tap(list(activity, R.id.list_frame), "example.com >");
        // On a phone the records replace the domain list in list_frame.
        assertTrue(pane(activity, R.id.list_frame) instanceof DnsDetailFragment);
        ListView records = list(activity, R.id.list_frame);
        await("records", () -> records.getVisibility() == View.VISIBLE);
        // Each record type has a section header whose add button label makes it end in " Add".
        // Empty sections still show their header.
        assertEquals("NS Records Add, ns1.example.net, ns2.example.net, MX Records Add, mail.example.com, "
                + "A/AAAA Records Add, mail, www, www, TXT Records Add, @, CNAME Records Add, blog, "
                + "SRV Records Add, _sip._udp", rows(records));
        assertEquals("example.com", activity.getSupportActionBar().getTitle());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The first back press pops the records and restores the list and the DNS title. Only the
        // second one finishes the activity.
        assertTrue(pane(activity, R.id.list_frame) instanceof DnsListFragment);
        assertEquals(activity.getString(R.string.dns), activity.getSupportActionBar().getTitle());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsTheCheckedMastersRecordsBesideTheListAndSlavesInADialog() throws Exception {
        MainMenuActivity activity = openDns("demo", "Demo-pass1");
        ListView list = list(activity, R.id.list_frame);
        ListView records = list(activity, R.id.detail_frame);
        // On a tablet the first master is checked and its records load beside the list without a
        // tap.
        await("first master", () -> rows(records).startsWith("NS Records Add, ns1.example.net"));
        assertEquals(0, list.getCheckedItemPosition());

        tap(list, "Clients client-shop.net >");
        await("second master", () -> rows(records).equals("NS Records Add, MX Records Add, A/AAAA Records Add, shop, "
                + "TXT Records Add, CNAME Records Add, SRV Records Add"));
        // Unlike the phone layout, the title stays DNS instead of the domain name.
        assertEquals(activity.getString(R.string.dns), activity.getSupportActionBar().getTitle());

        tap(list, "example.org");
        // Position 1 is client-shop.net, tapped earlier. Tapping the slave opens its editor dialog
        // but leaves the check on the master whose records are shown.
        assertEquals(1, list.getCheckedItemPosition());
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("example.org", field(editor, R.id.domain_field).getText().toString());
        field(editor, R.id.display_group_field).setText("Partners");
        // The neutral button is the editor's done action, because positive is Delete.
        press(DialogInterface.BUTTON_NEUTRAL); // done
        await("saved", () -> !editor.isShowing() && rows(list).endsWith("Partners example.org"));

        tap(list, "Partners example.org");
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_btn_delete), again.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        press(DialogInterface.BUTTON_POSITIVE);
        // The first press is the editor's Delete, which opens a confirm; the second press accepts
        // that confirm.
        press(DialogInterface.BUTTON_POSITIVE); // the confirm
        await("deleted", () -> !again.isShowing() && rows(list).equals("example.com >, Clients client-shop.net >"));
        // The check stays at position 1, which is still client-shop.net after example.org is
        // removed.
        assertEquals(1, list.getCheckedItemPosition());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void emptyAccountShowsTheEmptyTextUntilADomainIsAddedInTheDialog() throws Exception {
        MainMenuActivity activity = openDns("empty", "Empty-pass1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_wrapper).getVisibility());
        assertEquals(activity.getString(R.string.empty_text, "domain", "domain"),
                ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
        // A null latest alert dialog shows that an empty account opens no dialog by itself.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        ListView records = list(activity, R.id.detail_frame);
        assertFalse(records.isShown());

        shadowOf(activity).clickMenuItem(R.id.menu_add_domain);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        field(add, R.id.domain_field).setText("first.net");
        field(add, R.id.soa_field).setText("admin@first.net");
        press(DialogInterface.BUTTON_POSITIVE);
        // The add button is already disabled right after the press, before the dialog closes.
        assertFalse(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        await("added", () -> !add.isShowing() && records.isShown());
        assertEquals("first.net >", rows(list(activity, R.id.list_frame)));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_wrapper).getVisibility());
    }

    @Test
    public void slaveOpensTheEditorWhichSavesItsMastersAndGroup() throws Exception {
        MainMenuActivity activity = openDns("demo", "Demo-pass1");
        ListView list = list(activity, R.id.list_frame);
        tap(list, "example.org");
        DnsEditActivity edit = follow(activity, DnsEditActivity.class);
        assertEquals(View.GONE, edit.findViewById(R.id.domain_soa_field).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.domain_status_spinner).getVisibility());
        // The stored masters are shown one per line.
        assertEquals("198.51.100.10\n198.51.100.11", field(edit, R.id.masters_field).getText().toString());
        field(edit, R.id.masters_field).setText("");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        assertEquals("Please enter at least one IP address.", field(edit, R.id.masters_field).getError());
        field(edit, R.id.masters_field).setText("198.51.100.10\n198.51.100.12");
        field(edit, R.id.display_group_field).setText("Web");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        await("saved", edit::isFinishing);
        // The new group "Web" moves example.org into a section of its own after Clients.
        await("reload", () -> rows(list).equals("example.com >, Clients client-shop.net >, Web example.org"));
        assertEquals("198.51.100.10;198.51.100.12", domain("example.org").MASTER_IPS);
    }

    @Test
    public void editAndDeleteAMasterFromItsRecordsMenu() throws Exception {
        MainMenuActivity activity = openDns("demo", "Demo-pass1");
        tap(list(activity, R.id.list_frame), "Clients client-shop.net >");
        await("records", () -> list(activity, R.id.list_frame).isShown());
        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        DnsEditActivity edit = follow(activity, DnsEditActivity.class);
        Spinner status = (Spinner) edit.findViewById(R.id.domain_status_spinner);
        // "Edit Mode" is the status spinner's current item. Selecting index 1 further down stores
        // STATUS 1.
        assertEquals("Edit Mode", status.getSelectedItem());
        assertEquals(View.GONE, edit.findViewById(R.id.masters_field).getVisibility());
        field(edit, R.id.domain_soa_field).setText("");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        assertEquals("Please enter an email address.", field(edit, R.id.domain_soa_field).getError());
        field(edit, R.id.domain_field).setText("client-shop.com");
        field(edit, R.id.domain_soa_field).setText("dns@client-shop.com");
        field(edit, R.id.display_group_field).setText("Shops");
        status.setSelection(1);
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        await("saved", edit::isFinishing);
        // The title switching to the new name shows that the record pane reloaded the renamed
        // domain.
        await("records reload", () -> "client-shop.com".equals(activity.getSupportActionBar().getTitle()));
        Domain saved = domain("client-shop.com");
        assertEquals("dns@client-shop.com Shops 1", saved.SOA_EMAIL + " " + saved.LPM_DISPLAYGROUP + " " + saved.STATUS);

        shadowOf(activity).clickMenuItem(R.id.menu_edit);
        DnsEditActivity delete = follow(activity, DnsEditActivity.class);
        // Stopping and restarting the menu leaves the delete to be noticed while the menu is in
        // the background.
        OPEN.get(0).pause().saveInstanceState(new Bundle()).stop(); // the edit screen covers the menu
        delete.findViewById(R.id.delete_domain_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await("deleted", delete::isFinishing);
        assertEquals(null, domain("client-shop.com"));
        OPEN.get(0).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the domain is deleted, the restarted menu shows the domain list again instead of
        // the stale records.
        assertTrue(pane(activity, R.id.list_frame) instanceof DnsListFragment);
        assertEquals(activity.getString(R.string.dns), activity.getSupportActionBar().getTitle());
        await("list", () -> rows(list(activity, R.id.list_frame)).equals("example.com >, Clients example.org"));
    }

    @Test
    public void theErrorStatusIsShownLockedAndNotSent() throws Exception {
        signIn("demo", "Demo-pass1");
        Domain broken = domain("client-shop.net");
        // STATUS 3 is set on the domain that createArgs turns into the editor's intent extras.
        broken.STATUS = 3;
        ActivityController<DnsEditActivity> controller = Robolectric.buildActivity(DnsEditActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), DnsEditActivity.class).putExtras(DnsEditFragment.createArgs(broken))).setup();
        controller.recreate(); // the status survives a rotation
        DnsEditActivity edit = controller.get();
        Spinner status = (Spinner) edit.findViewById(R.id.domain_status_spinner);
        // After the recreate, status 3 shows as "Has Errors" and the spinner is locked.
        assertEquals("Has Errors", status.getSelectedItem());
        assertFalse(status.isEnabled());
        field(edit, R.id.display_group_field).setText("Broken");
        shadowOf(edit).clickMenuItem(R.id.menu_done);
        await("saved", edit::isFinishing);
        Domain saved = domain("client-shop.net");
        // The stored status comes back as 2, not the locked 3, while the new group is saved.
        assertEquals("Broken 2", saved.LPM_DISPLAYGROUP + " " + saved.STATUS);
    }
}
