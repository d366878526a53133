/*
 * Robolectric tests for a NodeBalancer configuration's form and its nodes, reached from the
 * NodeBalancer detail that NodeBalancersFragmentTest's static helpers open. On a phone the config
 * form is a NodeBalancerConfigDetailActivity and each node form is a NodeEditActivity. The tests
 * create, edit and delete configs and nodes, check validation messages, health checks and HTTPS
 * certificate entry, and verify each change against ApiClient's server copy. On a tablet the same
 * forms run as dialogs: a config under the "dialog" tag and a node under "sub-dialog". main and
 * detail are set by openApiBalancer or directly in a test, and the other helpers read them, so one
 * of those must run first.
 */
package com.quavivia.manager.fragment;

import static com.quavivia.manager.fragment.NodeBalancersFragmentTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavivia.manager.ApiClient;
import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.MainMenuActivity;
import com.quavivia.manager.activity.NodeBalancerConfigDetailActivity;
import com.quavivia.manager.activity.NodeEditActivity;
import com.quavivia.manager.model.NodeBalancerConfig;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NodeBalancerConfigDetailFragmentTest extends AppTestBase {
    /**
     * Main menu from openNodeBalancers. createConfig and openConfig follow activities started from
     * it.
     */
    private MainMenuActivity main;
    /**
     * Detail of the NodeBalancer under test, reassigned when a test taps a different row.
     */
    private NodeBalancerDetailFragment detail;

    @Before
    public void signInDemo() throws Exception {
        signIn("demo", "Demo-pass1");
    }

    /** Opens api-balancer (config 6003 on port 8080 with nodes api1 UP and api2 DOWN) on a phone. */
    private void openApiBalancer() {
        main = openNodeBalancers();
        // Row 1 of the list is api-balancer, which is NodeBalancer 5002 on the server.
        detail = tap(main, 1);
    }

    private NodeBalancerConfigDetailActivity createConfig() {
        detail.getView().findViewById(R.id.create_config_button).performClick();
        return follow(main, NodeBalancerConfigDetailActivity.class);
    }

    private NodeBalancerConfigDetailActivity openConfig(int row) {
        ListView list = (ListView) detail.getView().findViewById(android.R.id.list);
        // Adapter position 0 is the detail's header row, so config row n sits at position n + 1. A
        // fresh row view is passed along with the position as its id.
        list.performItemClick(list.getAdapter().getView(row + 1, null, list), row + 1, row + 1);
        return follow(main, NodeBalancerConfigDetailActivity.class);
    }

    private static List<NodeBalancerConfig> onServer(int nodeBalancerId) throws Exception {
        // Reads the stored configs through ApiClient, independent of any screen. The tests find a
        // newly created config at index 1.
        return instance(ApiClient.class).getNodeBalancer(nodeBalancerId).mConfigs;
    }

    private static String shownIf(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static void select(View root, int spinner, int position) {
        ((Spinner) root.findViewById(spinner)).setSelection(position);
        // Idling the main looper lets work posted by the selection run, so dependent views update
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each selected item is appended with a trailing '|', so two spinners give "HTTP|Round
     * Robin|". The text is the item's toString.
     */
    private static String selected(View root, int... spinners) {
        StringBuilder out = new StringBuilder();
        for (int spinner : spinners) {
            out.append(((Spinner) root.findViewById(spinner)).getSelectedItem()).append('|');
        }
        return out.toString();
    }

    private static void enter(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }

    /** Saves the form and returns the error shown on the given field, if any. */
    private static String saveError(Activity activity, int menuItem, int field) {
        // Clicks the save item, idles the looper so validation runs, then reads that field's
        // error.
        shadowOf(activity).clickMenuItem(menuItem);
        shadowOf(Looper.getMainLooper()).idle();
        // String.valueOf turns a missing error into "null", so a passing save shows up as a
        // mismatched message.
        return String.valueOf(((TextView) activity.findViewById(field)).getError());
    }

    @Test
    public void createsAConfigFromTheDetailAndSwitchesToEditMode() throws Exception {
        openApiBalancer();
        NodeBalancerConfigDetailActivity form = createConfig();
        View root = form.findViewById(R.id.content);
        assertEquals(form.getString(R.string.add_config), form.getTitle());
        assertEquals("80", text(root, R.id.config_port_field));
        assertEquals("HTTP|Round Robin|Table|TCP Connection|", selected(root, R.id.protocol_spinner,
                R.id.algorithm_spinner, R.id.stickiness_spinner, R.id.health_check_type_spinner));
        assertEquals("5 3 2", text(root, R.id.config_check_interval_field) + " "
                + text(root, R.id.config_check_timeout_field) + " " + text(root, R.id.config_check_attempts_field));
        // Before the first save, the header content and the delete button are both hidden; this is
        // how the form shows create mode.
        assertEquals("hidden hidden", shownIf(root, R.id.config_detail_header_content) + " " + shownIf(root, R.id.delete_config_btn));

        // 70000 is above the 65534 limit in the message, so the save is refused and nothing is
        // created.
        enter(form, R.id.config_port_field, "70000");
        assertEquals("Port must be a value between 1 and 65534.", saveError(form, R.id.menu_done, R.id.config_port_field));
        enter(form, R.id.config_port_field, "8081");
        shadowOf(form).clickMenuItem(R.id.menu_done);
        // A successful create leaves the form open and switches it in place to edit mode; the
        // appearance of the header content signals that switch.
        await("created", () -> root.findViewById(R.id.config_detail_header_content).getVisibility() == View.VISIBLE);
        assertEquals(form.getString(R.string.edit_config), form.getTitle());
        assertEquals("shown", shownIf(root, R.id.delete_config_btn));
        // The new config is listed last in the detail: port 8081, http, with no nodes yet.
        await("detail", () -> configs(detail).endsWith("Port 8081;Protocol: http;Nodes: 0 up, 0 down;|"));

        // Saving again updates the new config instead of creating another one.
        enter(form, R.id.config_port_field, "8082");
        // This second save must update the config just created. The server still holds two
        // configs, the second now on port 8082, and this time the form finishes.
        shadowOf(form).clickMenuItem(R.id.menu_done);
        await("updated", () -> form.isFinishing());
        List<NodeBalancerConfig> configs = onServer(5002);
        assertEquals(2, configs.size());
        assertEquals(8082, configs.get(1).PORT);
    }

    @Test
    public void aCreatedConfigComesBackInEditModeAfterARotation() throws Exception {
        openApiBalancer();
        detail.getView().findViewById(R.id.create_config_button).performClick();
        // Building the activity from the started Intent keeps its controller, which recreate needs
        // in order to rebuild it.
        ActivityController<NodeBalancerConfigDetailActivity> form = Robolectric.buildActivity(
                NodeBalancerConfigDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        enter(form.get(), R.id.config_port_field, "8081");
        shadowOf(form.get()).clickMenuItem(R.id.menu_done);
        await("created", () -> shownIf(form.get().findViewById(R.id.content), R.id.delete_config_btn).equals("shown"));
        // The node is added only after the create, so the recreated form must still refer to the
        // new config to list it.
        form.get().findViewById(R.id.add_node).performClick();
        NodeEditActivity add = follow(form.get(), NodeEditActivity.class);
        enter(add, R.id.node_label_field, "api9");
        enter(add, R.id.node_address_field, "192.168.131.249:8081");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        await("added", () -> add.isFinishing());
        // Rebuilds the form from saved state. It must come back in edit mode on port 8081 with the
        // added node listed.
        form.recreate();
        View root = form.get().findViewById(R.id.content);
        assertEquals(form.get().getString(R.string.edit_config), form.get().getTitle());
        assertEquals("shown shown 8081", shownIf(root, R.id.config_detail_header_content) + " "
                + shownIf(root, R.id.delete_config_btn) + " " + text(root, R.id.config_port_field));
        // This is NodeBalancersFragmentTest's rows, which skips the header and footer. Each node
        // reads label, address, mode and weight.
        assertEquals("api9;192.168.131.249:8081;accept;100;|", rows(root));
    }

    @Test
    public void editsThenDeletesAConfig() throws Exception {
        openApiBalancer();
        // Config row 0 of api-balancer is the 8080 TCP config with Source IP balancing and no
        // stickiness.
        NodeBalancerConfigDetailActivity form = openConfig(0);
        View root = form.findViewById(R.id.content);
        assertEquals(form.getString(R.string.edit_config), form.getTitle());
        assertEquals("8080", text(root, R.id.config_port_field));
        assertEquals("TCP|Source IP|None|", selected(root, R.id.protocol_spinner, R.id.algorithm_spinner, R.id.stickiness_spinner));

        enter(form, R.id.config_port_field, "8090");
        // Algorithm position 1 is stored on the server as leastconn.
        select(root, R.id.algorithm_spinner, 1);
        shadowOf(form).clickMenuItem(R.id.menu_done);
        await("saved", () -> form.isFinishing());
        // The detail refreshes after the form finishes. Its first config now shows port 8090 with
        // its nodes unchanged: one up, one down.
        await("detail", () -> configs(detail).startsWith("Port 8090;Protocol: tcp;Nodes: 1 up, 1 down;"));
        assertEquals("leastconn", onServer(5002).get(0).ALGORITHM);

        NodeBalancerConfigDetailActivity again = openConfig(0);
        again.findViewById(R.id.delete_config_btn).performClick();
        // Presses OK on the delete confirmation.
        confirm();
        await("deleted", () -> again.isFinishing());
        // With its only config deleted, the detail has no rows between header and footer.
        assertEquals("", configs(detail));
        assertTrue(onServer(5002).isEmpty());
    }

    @Test
    public void addsEditsAndDeletesNodes() throws Exception {
        openApiBalancer();
        NodeBalancerConfigDetailActivity form = openConfig(0);
        View root = form.findViewById(R.id.content);

        form.findViewById(R.id.add_node).performClick();
        NodeEditActivity add = follow(form, NodeEditActivity.class);
        assertEquals(add.getString(R.string.add_node), add.getTitle());
        // A new node defaults to weight 100 and hides its delete button.
        assertEquals("100", text(add.findViewById(R.id.content), R.id.node_weight_field));
        assertEquals(View.GONE, add.findViewById(R.id.delete_node_button).getVisibility());
        enter(add, R.id.node_label_field, "api3");
        enter(add, R.id.node_address_field, "192.168.131.240:8080");
        // 0 is below the 1 to 255 range, so the save is refused and the node form stays open.
        enter(add, R.id.node_weight_field, "0");
        assertEquals("Weight must be a value between 1 and 255.", saveError(add, R.id.menu_save, R.id.node_weight_field));
        enter(add, R.id.node_weight_field, "60");
        shadowOf(add).clickMenuItem(R.id.menu_save);
        await("added", () -> add.isFinishing());
        assertTrue(rows(root).endsWith("|api3;192.168.131.240:8080;accept;60;|"));

        ListView list = (ListView) root.findViewById(android.R.id.list);
        // Node rows also start at adapter position 1, after the header. Position 1 is api1, with
        // weight 50.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        NodeEditActivity edit = follow(form, NodeEditActivity.class);
        assertEquals(edit.getString(R.string.edit_node), edit.getTitle());
        assertEquals("api1 50", text(edit.findViewById(R.id.content), R.id.node_label_field) + " "
                + text(edit.findViewById(R.id.content), R.id.node_weight_field));
        enter(edit, R.id.node_label_field, "");
        assertEquals("Please enter a label.", saveError(edit, R.id.menu_save, R.id.node_label_field));
        enter(edit, R.id.node_label_field, "api1b");
        enter(edit, R.id.node_weight_field, "255");
        // Mode spinner position 2 appears in the row as drain.
        select(edit.findViewById(R.id.content), R.id.node_mode_spinner, 2);
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        await("edited", () -> edit.isFinishing());
        assertTrue(rows(root).startsWith("api1b;192.168.131.233:8080;drain;255;|api2;"));

        // Position 2 is api2, the node that is down.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        NodeEditActivity delete = follow(form, NodeEditActivity.class);
        delete.findViewById(R.id.delete_node_button).performClick();
        confirm();
        await("deleted", () -> delete.isFinishing());
        assertEquals("api1b;192.168.131.233:8080;drain;255;|api3;192.168.131.240:8080;accept;60;|", rows(root));
        // The new node is not checked yet, and api2 (down) is gone.
        await("detail counts", () -> configs(detail).equals("Port 8080;Protocol: tcp;Nodes: 1 up, 0 down;|"));
        // The server keeps two nodes for the config: api1b and api3.
        assertEquals(2, onServer(5002).get(0).mNodes.size());
    }

    @Test
    public void formChecksFollowTheCheckTypeAndHttpsAsksForANewCertificateAndKey() throws Exception {
        openApiBalancer();
        NodeBalancerConfigDetailActivity form = createConfig();
        View root = form.findViewById(R.id.content);
        // Each triple holds a field, an out-of-range value and a valid value. Interval 1, timeout
        // 31 and attempts 0 are each refused, then reset to 5, 3 and 2 so they do not block later
        // saves.
        int[][] ranges = {{R.id.config_check_interval_field, 1, 5}, {R.id.config_check_timeout_field, 31, 3},
                {R.id.config_check_attempts_field, 0, 2}};
        for (int[] range : ranges) {
            enter(form, range[0], Integer.toString(range[1]));
            assertTrue(saveError(form, R.id.menu_done, range[0]).contains("must be a value between"));
            enter(form, range[0], Integer.toString(range[2]));
        }
        // The check path is cleared before switching to check type 1, which shows the path field,
        // hides the body field and makes the path required.
        enter(form, R.id.config_check_path_field, "");
        select(root, R.id.health_check_type_spinner, 1);
        assertEquals("shown hidden", shownIf(root, R.id.config_check_path_field) + " " + shownIf(root, R.id.config_check_body_field));
        assertEquals("Please enter a Check Path.", saveError(form, R.id.menu_done, R.id.config_check_path_field));
        enter(form, R.id.config_check_path_field, "/up");
        // Type 2 keeps the path and additionally requires a body; the created config stores this
        // type as http_body.
        select(root, R.id.health_check_type_spinner, 2);
        assertEquals("Please enter a Check Body.", saveError(form, R.id.menu_done, R.id.config_check_body_field));
        enter(form, R.id.config_check_body_field, "ok");

        // Protocol position 2 is HTTPS, which shows the certificate and key fields. A missing
        // certificate or key is reported by toast rather than as a field error.
        select(root, R.id.protocol_spinner, 2);
        assertEquals("shown shown", shownIf(root, R.id.config_cert_field) + " " + shownIf(root, R.id.config_private_key_field));
        shadowOf(form).clickMenuItem(R.id.menu_done);
        assertEquals("Please supply an SSL Certificate", ShadowToast.getTextOfLatestToast());
        // The test expects the server to report shop.example.com, the text's first line, as
        // SSL_COMMONNAME.
        enterInDialog(form, R.id.config_cert_field, "shop.example.com\nnot a real certificate");
        shadowOf(form).clickMenuItem(R.id.menu_done);
        assertEquals("Please supply an SSL Private Key", ShadowToast.getTextOfLatestToast());
        enterInDialog(form, R.id.config_private_key_field, "a key");
        shadowOf(form).clickMenuItem(R.id.menu_done);
        await("created", () -> root.findViewById(R.id.config_detail_header_content).getVisibility() == View.VISIBLE);
        NodeBalancerConfig created = onServer(5002).get(1);
        assertEquals("https http_body /up ok shop.example.com", created.PROTOCOL + " " + created.CHECK + " "
                + created.CHECK_PATH + " " + created.CHECK_BODY + " " + created.SSL_COMMONNAME);

        // An existing HTTPS config shows its stored name and saves without sending it back as a certificate.
        String fingerprint = onServer(5001).get(1).SSL_FINGERPRINT;
        // Back returns the phone from api-balancer's detail to the list so that row 0,
        // web-balancer (5001), can be tapped.
        main.onBackPressed();
        detail = tap(main, 0);
        NodeBalancerConfigDetailActivity https = openConfig(1);
        // The certificate field shows the stored common name rather than any certificate text.
        assertEquals("www.example.com", text(https.findViewById(R.id.content), R.id.config_cert_field));
        shadowOf(https).clickMenuItem(R.id.menu_done);
        await("saved", () -> https.isFinishing());
        // An unchanged fingerprint shows the save did not replace the stored certificate.
        assertEquals(fingerprint, onServer(5001).get(1).SSL_FINGERPRINT);
    }

    /** The certificate and key fields open an entry dialog; Done copies its text to the field. */
    private static void enterInDialog(Activity activity, int field, String text) {
        // The latest AlertDialog is taken to be the entry dialog, and its view must itself be the
        // EditText or the cast fails.
        activity.findViewById(field).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // Idling lets the dialog's Done handler copy the text into the field before the caller
        // saves.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String buttons(AlertDialog dialog) {
        // Starts with the title, then adds the positive and neutral buttons as " +Text" when
        // visible or " -Text" when hidden. For example, a config not yet created gives "Add
        // Configuration -Delete +Done".
        StringBuilder out = new StringBuilder(String.valueOf(shadowOf(dialog).getTitle()));
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
            View button = dialog.getButton(which);
            out.append(button.getVisibility() == View.VISIBLE ? " +" : " -").append(((TextView) button).getText());
        }
        return out.toString();
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletEditsConfigsAndNodesInDialogs() throws Exception {
        main = openNodeBalancers();
        // On sw600dp the detail sits in detail_frame beside the list and first shows web-balancer
        // (5001).
        detail = (NodeBalancerDetailFragment) pane(main, R.id.detail_frame);
        await("first shown", () -> !configs(detail).isEmpty());
        detail.getView().findViewById(R.id.create_config_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog config = dialog(main, "dialog");
        // In these dialogs the positive button is Delete and the neutral one is Done. Delete stays
        // hidden until the config exists.
        assertEquals("Add Configuration -Delete +Done", buttons(config));
        ((TextView) config.findViewById(R.id.config_port_field)).setText("9000");
        config.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await("created", () -> config.findViewById(R.id.config_detail_header_content).getVisibility() == View.VISIBLE);
        assertEquals("Edit Configuration +Delete +Done", buttons(config));
        await("detail", () -> configs(detail).endsWith("Port 9000;Protocol: http;Nodes: 0 up, 0 down;|"));

        config.findViewById(R.id.add_node).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog node = dialog(main, "sub-dialog");
        // An Add Node dialog hides its delete button, which has no text.
        assertEquals("Add Node - +Done", buttons(node));
        ((TextView) node.findViewById(R.id.node_label_field)).setText("n1");
        ((TextView) node.findViewById(R.id.node_address_field)).setText("192.168.1.5:80");
        TextView weight = (TextView) node.findViewById(R.id.node_weight_field);
        weight.setText("256");
        // 256 is one above the weight limit, so the dialog stays open and the field shows the
        // error.
        node.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals("Weight must be a value between 1 and 255.", String.valueOf(weight.getError()));
        weight.setText("1");
        node.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await("node added", () -> !node.isShowing());
        // Node rows are read through the config dialog's window decor view, because the dialog's
        // content is not part of an activity.
        View root = config.getWindow().getDecorView();
        assertEquals("n1;192.168.1.5:80;accept;1;|", rows(root));

        ListView list = (ListView) config.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog edit = dialog(main, "sub-dialog");
        assertEquals("Edit Node +Delete +Done", buttons(edit));
        // In the Edit Node dialog the positive button deletes after a confirmation.
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        confirm();
        await("node deleted", () -> !edit.isShowing());
        assertEquals("", rows(root));

        config.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        confirm();
        await("config deleted", () -> !config.isShowing());
        assertFalse(configs(detail).contains("9000"));
        // Once the new config is deleted, web-balancer is left with its two original configs.
        assertEquals(2, onServer(5001).size());
    }
}
