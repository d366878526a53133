/*
 * Covers creating a linode from the add form, on a phone as AddLinodeActivity and on an sw600dp
 * tablet as a dialog over the grid. The tests fill the spinners, watch the cost estimate change
 * with plan and payment term, and check the root-password rules. They then buy through the confirm
 * dialog. The new linode is found through ApiClient by comparing the count against the number
 * before and taking the id above 1201, and its plan, data center, distribution and disk config are
 * checked. Finally the grid is polled until it shows the new label. A metered account is also
 * checked for hourly pricing and hourly-billing wording.
 */
package com.quavivia.manager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavivia.manager.ApiClient;
import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.AddLinodeActivity;
import com.quavivia.manager.activity.MainMenuActivity;
import com.quavivia.manager.model.Linode;
import com.quavivia.manager.widget.LinodesGridRow;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddLinodeFragmentTest extends AppTestBase {


    /**
     * Waits until the grid fragment's loading overlay is hidden, so the list reflects the loaded
     * linodes before it is returned.
     */
    private static ListView grid(MainMenuActivity activity) {
        View root = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame).getView();
        await("linodes", () -> root.findViewById(R.id.loading_overlay).getVisibility() != View.VISIBLE);
        return (ListView) root.findViewById(R.id.linodes_grid_view);
    }

    /**
     * Builds each adapter row with a fresh view and checks the label cell of every cell in each
     * LinodesGridRow. A cell counts only when it is visible, because unused cells in a row stay in
     * the layout.
     */
    private static boolean gridShows(ListView grid, String label) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            for (int c = 0; row instanceof LinodesGridRow && c < ((LinodesGridRow) row).getChildCount(); c++) {
                TextView cell = (TextView) ((LinodesGridRow) row).getChildAt(c).findViewById(R.id.linode_label);
                if (cell.getVisibility() == View.VISIBLE && label.contentEquals(cell.getText())) return true;
            }
        }
        return false;
    }

    /**
     * The total label is hidden while an estimate is pending, so the wait needs it visible and
     * holding the exact text.
     */
    private static void awaitTotal(View form, String total) {
        TextView label = (TextView) form.findViewById(R.id.total_cost_label);
        await("total " + total, () -> label.getVisibility() == View.VISIBLE && total.contentEquals(label.getText()));
    }

    /** Title of the dialog the buy action opened, or null when it opened none. */
    private static String buy(AddLinodeActivity activity) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(activity).clickMenuItem(R.id.menu_buy);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        return shown == before ? null : shadowOf(shown).getTitle().toString();
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the confirm button posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The linode the stand-in holds that was not there at the start. */
    private static Linode added(int before) throws Exception {
        List<Linode> linodes = instance(ApiClient.class).getLinodes();
        // Exactly one linode must have been added. Any id above 1201 is taken as the new one and
        // fetched again in full.
        assertEquals(before + 1, linodes.size());
        for (Linode linode : linodes) {
            if (linode.LINODEID > 1201) return instance(ApiClient.class).getLinode(linode.LINODEID);
        }
        throw new AssertionError("no new linode");
    }

    @Test
    public void addingALinodeEstimatesByPlanAndTermThenCreatesItWithDisksAndConfigAndTheGridShowsIt() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity main = launch(MainMenuActivity.class);
        ListView grid = grid(main);
        shadowOf(main).clickMenuItem(R.id.menu_add_linode);
        AddLinodeActivity activity = follow(main, AddLinodeActivity.class);
        View form = activity.findViewById(R.id.content);
        Datastore datastore = instance(Datastore.class);
        Spinner plan = (Spinner) form.findViewById(R.id.plan_spinner);
        // Each spinner lists exactly the plans, data centers and distributions preloaded at
        // sign-in.
        assertEquals(datastore.getLinodePlans().size(), plan.getCount());
        assertEquals(datastore.getDataCenters().size(), ((Spinner) form.findViewById(R.id.data_center_spinner)).getCount());
        assertEquals(datastore.getDistributions().size(), ((Spinner) form.findViewById(R.id.distribution_spinner)).getCount());
        // The first plan on the default term is estimated at $5.00. The third plan raises the
        // estimate to $20.00, and the second payment term then changes it to $216.00.
        awaitTotal(form, "$5.00");
        plan.setSelection(2);
        awaitTotal(form, "$20.00");
        ((Spinner) form.findViewById(R.id.payment_spinner)).setSelection(1);
        awaitTotal(form, "$216.00");
        ((Spinner) form.findViewById(R.id.data_center_spinner)).setSelection(1);
        ((Spinner) form.findViewById(R.id.distribution_spinner)).setSelection(1);

        TextView password = (TextView) form.findViewById(R.id.root_password_field);
        // With an empty password no dialog opens at all; the field shows the password error
        // instead.
        assertNull(buy(activity));
        assertEquals(activity.getString(R.string.password_error), password.getError());
        password.setText("Tr0ub4dor&3");
        assertEquals(activity.getString(R.string.confirm_purchase_title), buy(activity));
        confirm();
        await("form closes", activity::isFinishing);

        Linode linode = added(4);
        // Spinner index 2 is expected to yield plan id 3.
        assertEquals(3, linode.getPlanId());
        assertEquals(3, linode.DATACENTERID);
        assertEquals("Ubuntu", linode.DISTRIBUTIONVENDOR);
        assertEquals(1, linode.mConfigs.size());
        // The single config lists two disk ids followed by seven empty slots.
        assertTrue(linode.mConfigs.get(0).DiskList.matches("\\d+,\\d+,,,,,,,"));
        // The grid refreshes asynchronously after the form closes, so it is polled until the new
        // label shows.
        await("grid shows it", () -> gridShows(grid, linode.LABEL));
    }

    @Test
    public void theRootPasswordMustBeSixTo255AllowedCharactersOfTwoClasses() throws Exception {
        signIn("demo", "Demo-pass1");
        AddLinodeActivity activity = launch(AddLinodeActivity.class);
        TextView password = (TextView) activity.findViewById(R.id.root_password_field);
        String invalid = activity.getString(R.string.invalid_root_password);
        // Rejected cases: seven lowercase letters have only one character class; "Ab1" has three
        // characters, under six; "abc def1" contains a space; "a1" repeated 128 times is 256
        // characters, over 255. "a1" repeated 127 times plus "a" is exactly 255 characters and
        // passes.
        String[][] cases = {
                {"abcdefg", invalid}, {"Ab1", invalid}, {"abc def1", invalid},
                {"a1".repeat(128), invalid}, {"a1".repeat(127) + "a", null}};
        for (String[] c : cases) {
            password.setText(c[0]);
            String shown = buy(activity);
            // The password is the assertion message, so a failure names the case. A valid password
            // reaches the purchase confirmation, and an invalid one opens a dialog titled with the
            // invalid-password text.
            assertEquals(c[0], c[1] == null ? activity.getString(R.string.confirm_purchase_title) : c[1], shown);
            // Dismissing it makes the next buy call see a new dialog rather than this one.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void aMeteredAccountSeesHourlyPlansWithoutTermOrEstimateAndIsToldOfHourlyBilling() throws Exception {
        signIn("metered", "Metered-pass1");
        AddLinodeActivity activity = launch(AddLinodeActivity.class);
        // A metered account's plans are labelled with an hourly price and a monthly equivalent.
        assertEquals("Plan 1GB - $0.01/hr ($5/mo)", ((Spinner) activity.findViewById(R.id.plan_spinner)).getSelectedItem().toString());
        // The payment term and the total estimate are hidden for metered accounts.
        for (int id : new int[] {R.id.payment_tv, R.id.payment_spinner, R.id.linode_total_tv, R.id.total_cost_fl}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        ((TextView) activity.findViewById(R.id.root_password_field)).setText("Tr0ub4dor&3");
        buy(activity);
        assertEquals(activity.getString(R.string.confirm_linode_purchase_hourly),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        await("form closes", activity::isFinishing);
        // The metered account starts with one linode, so exactly two must exist afterwards.
        added(1);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheFormIsADialogOverTheGridWhoseBuyButtonCreates() throws Exception {
        signIn("demo", "Demo-pass1");
        MainMenuActivity main = launch(MainMenuActivity.class);
        ListView grid = grid(main);
        shadowOf(main).clickMenuItem(R.id.menu_add_linode);
        shadowOf(Looper.getMainLooper()).idle();
        // No activity starts on a tablet; the form is the fragment tagged "dialog", and its
        // positive button is the buy button.
        assertNull(shadowOf(main).getNextStartedActivity());
        AddLinodeFragment form = (AddLinodeFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog dialog = (AlertDialog) form.getDialog();
        TextView buy = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.dialog_btn_buy), buy.getText());
        // The total lives in the dialog's own window, so it is searched from the dialog's decor
        // view.
        awaitTotal(dialog.getWindow().getDecorView(), "$5.00");

        buy.performClick();
        TextView password = (TextView) dialog.findViewById(R.id.root_password_field);
        assertEquals(main.getString(R.string.password_error), password.getError());
        // The missing-password error keeps the dialog open instead of closing it.
        assertTrue(dialog.isShowing());
        password.setText("Tr0ub4dor&3");
        buy.performClick();
        confirm();
        await("dialog closes", () -> !dialog.isShowing());
        Linode linode = added(4);
        await("grid shows it", () -> gridShows(grid, linode.LABEL));
    }
}
