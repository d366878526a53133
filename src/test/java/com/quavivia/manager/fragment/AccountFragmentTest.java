/*
 * Exercises the Account page for accounts in four balance states: owing, zero, under a dollar and
 * in credit. Each test signs in, picks drawer position 5 and waits until the balance text is
 * filled. It then checks the formatting, colour and which controls are visible, and where a
 * payment is made, the confirm-and-toast flow. The card update is driven on a phone as a separate
 * activity and on an sw600dp tablet as a dialog fragment. The new last four digits are read back
 * straight from the API, so the test knows the card reached the server and not just the screen.
 */
package com.quavivia.manager.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvorix.linode.API_ACTION;
import com.obvorix.linode.LinodeHttpClient;
import com.quavivia.manager.AppTestBase;
import com.quavivia.manager.Datastore;
import com.quavivia.manager.R;
import com.quavivia.manager.activity.MainMenuActivity;
import com.quavivia.manager.activity.UpdateCardActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest extends AppTestBase {

    /** Signs in and picks the drawer's Account entry once the balance has loaded. */
    private static MainMenuActivity openAccount(String user, String password) throws Exception {
        signIn(user, password);
        MainMenuActivity activity = launch(MainMenuActivity.class);
        chooseFromDrawer(activity, 5);
        // The view exists before its data arrives, so the wait also requires the balance text to
        // be non-empty.
        await("balance", () -> activity.findViewById(R.id.account_balance) != null
                && balance(activity).getText().length() > 0);
        return activity;
    }

    private static TextView balance(MainMenuActivity activity) {
        return (TextView) activity.findViewById(R.id.account_balance);
    }

    private static int visibility(MainMenuActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Asks the API directly for the account info with the stored key and returns its CC_LASTFOUR
     * field, which shows the card update reached the server.
     */
    private static String lastFour() throws Exception {
        return instance(LinodeHttpClient.class).execute(instance(Datastore.class).getApiKey(), API_ACTION.ACCOUNT_INFO)
                .getDataAsJSONObject().getString("CC_LASTFOUR");
    }

    @Test
    public void owingBalanceIsRedAndPaidAfterTheConfirmAndTheCardIsUpdated() throws Exception {
        MainMenuActivity activity = openAccount("demo", "Demo-pass1");
        assertEquals("$40.00", balance(activity).getText().toString());
        // A positive amount owed is shown in red with a pay button and no credit indicator.
        assertEquals(activity.getResources().getColor(R.color.text_color_red), balance(activity).getCurrentTextColor());
        assertEquals(View.VISIBLE, visibility(activity, R.id.pay_balance_button));
        assertEquals(View.GONE, visibility(activity, R.id.credit_indicator));
        // The usage line is built from the used amount and the total: 1520 used of 12000 leaves
        // 10480.
        assertEquals("1520 GB used, 10480 GB left of 12000 GB",
                ((TextView) activity.findViewById(R.id.usage_stats)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the meter's animation
        assertEquals(127, ((ProgressBar) activity.findViewById(R.id.account_meter)).getProgress());

        activity.findViewById(R.id.pay_balance_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.confirm_payment), shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Payment is asynchronous, and the toast is the signal that it finished.
        await("paid", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.balance_paid), ShadowToast.getTextOfLatestToast());
        assertEquals("$0.00", balance(activity).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.text_color_green), balance(activity).getCurrentTextColor());
        assertEquals(View.GONE, visibility(activity, R.id.pay_balance_button));
        // The account read back through ApiClient must also show a zero balance, not just the
        // label.
        assertEquals(0.0, instance(com.quavivia.manager.ApiClient.class).getAccount().BALANCE, 0);

        activity.findViewById(R.id.update_cc_button).performClick();
        UpdateCardActivity card = follow(activity, UpdateCardActivity.class);
        EditText number = (EditText) card.findViewById(R.id.cc_number_field);
        number.requestFocus();
        shadowOf(card).clickMenuItem(R.id.menu_done); // an empty number is refused
        assertEquals("Please enter a card number.", number.getError().toString());
        assertFalse(card.isFinishing());
        number.setText("5555 5555 5555 4444");
        ((Spinner) card.findViewById(R.id.month_spinner)).setSelection(11); // December of this year
        shadowOf(card).clickMenuItem(R.id.menu_done);
        // Sending the card is asynchronous, and the activity finishes once it succeeds.
        await("card sent", card::isFinishing);
        assertEquals("4444", lastFour());
    }

    @Test
    public void aZeroBalanceReadsWithoutASign() throws Exception {
        MainMenuActivity activity = openAccount("empty", "Empty-pass1");
        // A zero balance shows as $0.00, with neither the pay button nor the credit indicator.
        assertEquals("$0.00", balance(activity).getText().toString());
        assertEquals(View.GONE, visibility(activity, R.id.pay_balance_button));
        assertEquals(View.GONE, visibility(activity, R.id.credit_indicator));
    }

    @Test
    public void aBalanceUnderADollarIsPaidAndShownPaid() throws Exception {
        MainMenuActivity activity = openAccount("cents", "Cents-pass1");
        // An amount under a dollar is still formatted with a leading zero, and it can be paid like
        // any other.
        assertEquals("$0.60", balance(activity).getText().toString());
        activity.findViewById(R.id.pay_balance_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("paid", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.balance_paid), ShadowToast.getTextOfLatestToast());
        assertEquals("$0.00", balance(activity).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.text_color_green), balance(activity).getCurrentTextColor());
        assertEquals(View.GONE, visibility(activity, R.id.pay_balance_button));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void creditIsGreenWithItsIndicatorAndTabletsUpdateTheCardInADialog() throws Exception {
        MainMenuActivity activity = openAccount("metered", "Metered-pass1");
        // The "metered" account is in credit: $12.50 in green with the credit indicator and no pay
        // button.
        assertEquals("$12.50", balance(activity).getText().toString());
        assertEquals(activity.getResources().getColor(R.color.text_color_green), balance(activity).getCurrentTextColor());
        assertEquals(View.GONE, visibility(activity, R.id.pay_balance_button));
        assertEquals(View.VISIBLE, visibility(activity, R.id.credit_indicator));

        activity.findViewById(R.id.update_cc_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No activity was started, which shows the form is the dialog and not UpdateCardActivity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ((UpdateCardFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        View done = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        done.performClick(); // an empty number is refused and the dialog stays
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.cc_number_field)).setText("4012888888881881");
        ((Spinner) dialog.findViewById(R.id.month_spinner)).setSelection(11);
        done.performClick();
        // The done button is disabled as soon as it is clicked, while the card is being sent, and
        // the dialog closes when the send succeeds.
        assertFalse(done.isEnabled());
        await("dialog closed", () -> !dialog.isShowing());
        assertEquals("1881", lastFour());
    }
}
