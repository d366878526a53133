/*
 * Robolectric tests for example.com's record list and record form, on phone and sw600dp tablet
 * layouts, built on DnsFragmentTest's helpers and its OPEN list. openRecords must run first: it
 * sets activity and records, reaching the records in place of the list on a phone or beside it on
 * a tablet. open starts the form from a header's add button or from a record row. save fills
 * fields, presses done, and reports "saved" or the error of the focused field. server reads the
 * stored records of domain 8001 back from ApiClient so they can be compared as a single string.
 */
package com.quavivia.manager.fragment;

import static com.quavivia.manager.fragment.DnsFragmentTest.field;
import static com.quavivia.manager.fragment.DnsFragmentTest.find;
import static com.quavivia.manager.fragment.DnsFragmentTest.list;
import static com.quavivia.manager.fragment.DnsFragmentTest.openDns;
import static com.quavivia.manager.fragment.DnsFragmentTest.press;
import static com.quavivia.manager.fragment.DnsFragmentTest.rows;
import static com.quavivia.manager.fragment.DnsFragmentTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavivia.manager.ApiClient;
import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.DomainRecordActivity;
import com.quavivia.manager.activity.MainMenuActivity;
import com.quavivia.manager.constant.Broadcast;
import com.quavivia.manager.model.DomainResource;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DomainRecordFragmentTest extends AppTestBase {
    private MainMenuActivity activity;
    private ListView records;

    @After
    public void closeMenus() {
        DnsFragmentTest.closeAll();
    }

    /** Opens example.com's records on a phone (in place of the domains) or a tablet (beside them). */
    private void openRecords() throws Exception {
        activity = openDns("demo", "Demo-pass1");
        // detail_frame exists only in the tablet layout. On a phone the records are reached by
        // tapping example.com, which replaces the list in list_frame.
        int frame = activity.findViewById(R.id.detail_frame) != null ? R.id.detail_frame : R.id.list_frame;
        if (frame == R.id.list_frame) {
            tap(list(activity, R.id.list_frame), "example.com >");
        }
        records = list(activity, frame);
        // The wait needs both a shown list and the first NS record, so a header-only or stale list
        // does not count as loaded.
        await("records", () -> records.isShown() && rows(records).startsWith("NS Records Add, ns1"));
    }

    /** Opens the record form from a section header's add button or by tapping a record. */
    private DomainRecordActivity open(String row) {
        int position = find(records, row);
        // Only section header rows end in " Add", from their add button's label.
        if (row.endsWith(" Add")) {
            records.getAdapter().getView(position, null, records).findViewById(R.id.res_header_add).performClick();
        } else {
            // A null view is passed, and the position doubles as the id.
            records.performItemClick(null, position, position);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // On tablets the form is a dialog, so null is returned and callers read it through
        // ShadowDialog.
        return activity.findViewById(R.id.detail_frame) != null ? null : follow(activity, DomainRecordActivity.class);
    }

    /** Fills the form (field id, text pairs) and presses done: "saved", or the error of the field given focus. */
    private static String save(DomainRecordActivity screen, Object... fields) {
        // Fields are looked up under R.id.content. Arguments alternate between a field id and its
        // text, so a call with an odd count fails on the missing text.
        View form = screen.findViewById(R.id.content);
        for (int i = 0; i < fields.length; i += 2) {
            field(form, (Integer) fields[i]).setText((String) fields[i + 1]);
        }
        shadowOf(screen).clickMenuItem(R.id.menu_done);
        // A visible loading overlay means a save request started. Otherwise validation stopped it,
        // and the focused field holds the error; String.valueOf turns a missing error into "null".
        if (form.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE) {
            return String.valueOf(((TextView) form.findFocus()).getError());
        }
        await("saved", screen::isFinishing);
        return "saved";
    }

    /** The stored records with these targets, with the fields their type uses. */
    private static String server(String... targets) throws Exception {
        List<String> found = new ArrayList<>();
        for (String target : targets) {
            // Record lines follow the order of targets, and then the order of resources within
            // each target.
            for (DomainResource r : instance(ApiClient.class).getDomain(8001).mResources) {
                if (target.equals(r.TARGET)) {
                    // MX and SRV add their priority, and SRV also adds weight, port and protocol,
                    // for example "SRV _xmpp._tcp chat.example.com ttl 0 priority 10 weight 5 port
                    // 5222 tcp". A record with an empty NAME gives a double space, as in "NS
                    // ns3.example.net". No match gives "".
                    found.add(r.TYPE + " " + r.NAME + " " + r.TARGET + " ttl " + r.TTL_SEC
                            + (r.TYPE.matches("MX|SRV") ? " priority " + r.getPriority() : "")
                            + (r.TYPE.equals("SRV") ? " weight " + r.getWeight() + " port " + r.getPort() + " " + r.PROTOCOL : ""));
                }
            }
        }
        return String.join(", ", found);
    }

    @Test
    public void addsARecordOfEachTypeFromItsSectionsAddButton() throws Exception {
        openRecords();
        DomainRecordActivity ns = open("NS Records Add");
        assertEquals("Add NS Record", ns.getTitle());
        ((Spinner) ns.findViewById(R.id.ttl_spinner)).setSelection(2);
        // TTL spinner index 2 is stored as ttl 3600 in the final check.
        assertEquals("saved", save(ns, R.id.record_target_field, "ns3.example.net"));
        await("ns", () -> rows(records).startsWith("NS Records Add, ns1.example.net, ns2.example.net, ns3.example.net, MX"));

        DomainRecordActivity mx = open("MX Records Add");
        assertEquals("10", ((TextView) mx.findViewById(R.id.priority_field)).getText().toString());
        assertEquals("Priority must be a value between 0 and 255.",
                save(mx, R.id.record_target_field, "mx2.example.com", R.id.priority_field, "300"));
        assertEquals("saved", save(mx, R.id.priority_field, "20"));

        DomainRecordActivity a = open("A/AAAA Records Add");
        assertEquals("Add A/AAAA Record", a.getTitle());
        assertEquals("Please enter an IP Address.", save(a, R.id.record_name_field, "api"));
        // The name "api" entered on the failed attempt stays in the form, so only the IP is added
        // here.
        assertEquals("saved", save(a, R.id.record_target_field, "198.51.3.240"));
        // The same A/AAAA form stores an IPv6 address as type AAAA, as the final check shows.
        assertEquals("saved", save(open("A/AAAA Records Add"), R.id.record_name_field, "api",
                R.id.record_target_field, "2001:db8::f0"));
        assertEquals("saved", save(open("TXT Records Add"), R.id.record_name_field, "_dmarc",
                R.id.record_target_field, "v=DMARC1; p=none"));
        assertEquals("saved", save(open("CNAME Records Add"), R.id.record_name_field, "docs",
                R.id.record_target_field, "docs.example.net"));
        DomainRecordActivity srv = open("SRV Records Add");
        ((Spinner) srv.findViewById(R.id.protocol_spinner)).setSelection(0);
        assertEquals("saved", save(srv, R.id.record_name_field, "_xmpp",
                R.id.record_target_field, "chat.example.com", R.id.port_field, "5222"));

        await("all added", () -> rows(records).endsWith("SRV Records Add, _sip._udp, _xmpp._tcp"));
        assertEquals("NS  ns3.example.net ttl 3600, MX  mx2.example.com ttl 0 priority 20, A api 198.51.3.240 ttl 0, "
                + "AAAA api 2001:db8::f0 ttl 0, TXT _dmarc v=DMARC1; p=none ttl 0, CNAME docs docs.example.net ttl 0, "
                + "SRV _xmpp._tcp chat.example.com ttl 0 priority 10 weight 5 port 5222 tcp", server("ns3.example.net",
                "mx2.example.com", "198.51.3.240", "2001:db8::f0", "v=DMARC1; p=none", "docs.example.net", "chat.example.com"));
    }

    @Test
    public void tappingARecordEditsItWithItsValuesFilledIn() throws Exception {
        openRecords();
        DomainRecordActivity mx = open("mail.example.com");
        assertEquals("Edit MX Record", mx.getTitle());
        assertEquals("10", ((TextView) mx.findViewById(R.id.priority_field)).getText().toString());
        assertEquals("saved", save(mx, R.id.priority_field, "15"));

        DomainRecordActivity a = open("mail");
        assertEquals("Edit A/AAAA Record", a.getTitle());
        // The stored ttl 3600 is shown as "1 hour".
        assertEquals("1 hour", ((Spinner) a.findViewById(R.id.ttl_spinner)).getSelectedItem());
        assertEquals("saved", save(a, R.id.record_target_field, "198.51.3.250"));

        DomainRecordActivity srv = open("_sip._udp");
        // The stored name _sip._udp is split into the service _sip and the protocol UDP.
        assertEquals("_sip", ((TextView) srv.findViewById(R.id.record_name_field)).getText().toString());
        assertEquals("UDP", ((Spinner) srv.findViewById(R.id.protocol_spinner)).getSelectedItem());
        assertEquals("5060", ((TextView) srv.findViewById(R.id.port_field)).getText().toString());
        assertEquals("saved", save(srv, R.id.weight_field, "7", R.id.record_target_field, "sip2.example.com"));

        await("reloaded", () -> rows(records).endsWith("SRV Records Add, _sip._udp"));
        assertEquals("MX  mail.example.com ttl 0 priority 15, A mail 198.51.3.250 ttl 3600, "
                + "SRV _sip._udp sip2.example.com ttl 0 priority 10 weight 7 port 5060 udp",
                server("mail.example.com", "198.51.3.250", "sip2.example.com"));
    }

    @Test
    public void longPressDeletesARecordButNotASectionHeader() throws Exception {
        openRecords();
        // Position 0 is the NS header, and a long press there is not consumed.
        assertFalse(records.getOnItemLongClickListener().onItemLongClick(records, null, 0, 0));
        assertTrue(records.getOnItemLongClickListener().onItemLongClick(records, null, find(records, "blog"), 0));
        assertEquals(activity.getString(R.string.confirm_delete_record),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A record added elsewhere reloads the list while the confirm is open; OK still deletes blog.
        instance(ApiClient.class).createOrUpdateDomainResource(8001, null, "A", "shop", "198.51.3.7", null, null, null, null, 0);
        // The broadcast carries domain id 8001, the domain whose records are shown.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(Broadcast.ACTION_DNS_RESOURCE_ADDED).putExtra(Broadcast.EXTRA_DNS_ID, 8001));
        await("reloaded", () -> rows(records).contains("shop"));
        press(DialogInterface.BUTTON_POSITIVE);
        // With blog gone, the CNAME header is followed directly by the SRV header.
        await("deleted", () -> rows(records).contains("CNAME Records Add, SRV Records Add"));
        assertEquals("", server("www.example.com"));
        assertEquals("A shop 198.51.3.7 ttl 0", server("198.51.3.7"));
    }

    @Test
    public void tappingASectionHeaderOpensNothing() throws Exception {
        openRecords();
        for (String header : new String[] {"MX Records Add", "TXT Records Add"}) {
            // No activity is expected to start from tapping a header.
            records.performItemClick(null, find(records, header), 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void srvChecksRunInTheFormsOrderWithTheirRanges() throws Exception {
        openRecords();
        DomainRecordActivity srv = open("SRV Records Add");
        // Each save keeps the earlier fields, so each step fixes one field and exposes the next
        // check in form order.
        assertEquals("Please enter a Service.", save(srv, R.id.record_name_field, ""));
        assertEquals("Please enter a Target.", save(srv, R.id.record_name_field, "_imap"));
        // Priority 256 and weight 256 each fail, while 255 and weight 0 pass. Port 65536 fails
        // while 65535 passes, and port 0 fails on tablets.
        assertEquals("Priority must be a value between 0 and 255.",
                save(srv, R.id.record_target_field, "imap.example.com", R.id.priority_field, "256"));
        assertEquals("Weight must be a value between 0 and 255.",
                save(srv, R.id.priority_field, "255", R.id.weight_field, "256"));
        assertEquals("Port must be a value between 1 and 65535.",
                save(srv, R.id.weight_field, "0", R.id.port_field, "65536"));
        assertEquals("saved", save(srv, R.id.port_field, "65535"));
        // A new SRV record defaults to udp and sorts before _sip._udp.
        await("added", () -> rows(records).endsWith("_imap._udp, _sip._udp"));
        assertEquals("SRV _imap._udp imap.example.com ttl 0 priority 255 weight 0 port 65535 udp", server("imap.example.com"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTabletsTheRecordFormIsADialogOverTheDetailPane() throws Exception {
        openRecords();
        open("SRV Records Add");
        // On a tablet, open() returns null and the form is the latest dialog.
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        field(form, R.id.record_name_field).setText("_ldap");
        field(form, R.id.record_target_field).setText("ldap.example.com");
        field(form, R.id.port_field).setText("0");
        press(DialogInterface.BUTTON_POSITIVE);
        // A failed check keeps the dialog open with the error on the port field.
        assertTrue(form.isShowing());
        assertEquals("Port must be a value between 1 and 65535.", field(form, R.id.port_field).getError());
        field(form, R.id.port_field).setText("389");
        press(DialogInterface.BUTTON_POSITIVE);
        // Cancel is disabled right after the valid press, before the dialog closes.
        assertFalse(form.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        await("added", () -> !form.isShowing() && rows(records).endsWith("SRV Records Add, _ldap._udp, _sip._udp"));
    }
}
