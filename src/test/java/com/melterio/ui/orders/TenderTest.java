/*
 * Tests the Tender screen under Robolectric against one seeded order of two lines due 5.64, opened
 * either straight from an intent or through NewOrder's tender button. Helpers open a payment
 * method's keypad fragment by tag, press keys and Save, and idle the main looper after each click
 * so that dialogs and database writes land before the asserts. Results are read back as
 * pipe-joined order columns through Sale, and each printer's output through Sale.printed. SumUp
 * tests log a merchant in through preferences, and the checkout is declined unless the test sets
 * SumUpAPI's static approving card by reflection.
 */
package com.melterio.ui.orders;

import static com.melterio.ui.orders.Sale.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.melterio.R;
import com.melterio.TestHost;
import com.melterio.data.PosandroBase;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.models.TransactionInfo;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Tender as NewOrder opens it: cash with change and the drawer, card, cheque and tips, the
 * completion dialog, the amount checks, and SumUp checkouts declined by the reader and, set by the
 * test, approved.
 */
@RunWith(RobolectricTestRunner.class)
public class TenderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private long order;

    @Before
    public void till() {
        // the till sound, which Robolectric's MediaPlayer plays only when told what it holds
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Sale.till(app);
        // 2.80 and 1.90 with 20% tax on top: 4.70 + 0.94 = 5.64
        order = Sale.order(app, "Flat white", 20.0, 2.8, "Espresso", 20.0, 1.9);
    }

    @Test
    public void cashCompletesTheOrderGivesChangeAndOpensTheDrawer() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cash_on_tender", true).apply();
        NewOrder newOrder = Robolectric.buildActivity(NewOrder.class, new Intent(app, NewOrder.class)
                .putExtra(BaseColumns._ID, order).putExtra("fldDisplayReference", 17L)).setup().get();
        newOrder.findViewById(R.id.btn_tender).performClick();
        // Tender is built from the intent NewOrder started, with whatever extras NewOrder put on
        // it.
        Tender tender = Robolectric.buildActivity(Tender.class, shadowOf(newOrder).getNextStartedActivity()).setup().get();

        // The btn_10 key tenders 10 in cash in one press.
        amount(tender, R.id.img_cash).findViewById(R.id.btn_10).performClick();
        tender.findViewById(R.id.btn_complete).performClick();
        idle();

        MaterialDialog done = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The change is 10 - 5.64 = 4.36.
        assertEquals("4.36", ((TextView) done.findViewById(R.id.txt_change)).getText().toString());
        // fldCash holds the 5.64 due, while fldTendered keeps the 10 handed over; status 1 marks
        // the order complete.
        assertEquals("1|5.64|10|CASH", Sale.row(app, order, "fldStatus", "fldCash", "fldTendered", "fldPayment"));
        // The printed output is compared whole, so nothing beyond this one byte has reached the
        // receipt printer yet.
        assertArrayEquals(new byte[]{0x07}, Sale.printed(Sale.RECEIPT));

        // NEGATIVE ends Tender with RESULT_OK and no data, unlike POSITIVE, which puts new_order
        // in the result.
        done.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tender).getResultCode());
        assertNull(shadowOf(tender).getResultIntent());
    }

    @Test
    public void completionDialogPrintsTheReceiptAndTheKitchenTicket() {
        // two forced modifiers and a priced extra, whose price the item line already holds
        ContentValues modified = new ContentValues();
        modified.put("fldForcedModifier", "3|Large,4|Oat");
        modified.put("fldExtras", "9|Vanilla");
        modified.put("fldExtraTotal", 0.4);
        // Only the Flat white line changes; the Espresso line keeps no modifiers.
        app.getContentResolver().update(PosandroBase.Line.CONTENT_URI, modified, "fldItem='Flat white'", null);
        Tender tender = tender();
        amount(tender, R.id.img_cash).findViewById(R.id.btn_10).performClick();
        tender.findViewById(R.id.btn_complete).performClick();
        idle();
        MaterialDialog done = (MaterialDialog) ShadowDialog.getLatestDialog();

        done.getActionButton(DialogAction.NEUTRAL).performClick();
        // Position 1 in the printer chooser is the one that prints to the receipt printer.
        Sale.choose(1);
        String receipt = new String(Sale.printed(Sale.RECEIPT), StandardCharsets.ISO_8859_1);
        // The receipt carries display reference 17, the forced modifiers before the item name, the
        // extra on its own line, the 20% tax line, the 5.64 total and the logged-in user's name.
        assertTrue(receipt, receipt.contains("Bar - 17") && receipt.contains("1 Large, Oat Flat white") && receipt.matches("(?s).* \\+ Vanilla *\r\n.*")
                && receipt.contains("VAT 20%(20.00%)")
                && receipt.matches("(?s).*Total +5.64.*") && receipt.contains("Served by Sam Owner"));

        done.getActionButton(DialogAction.NEUTRAL).performClick();
        // Position 0 sends the kitchen ticket once a further dialog is answered NEGATIVE.
        Sale.choose(0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        String ticket = new String(Sale.printed(Sale.KITCHEN), StandardCharsets.ISO_8859_1);
        assertTrue(ticket, ticket.contains("Flat white") && ticket.contains("Espresso"));
        // Lines are flagged as printed only after the ticket has gone, so the test waits until
        // both carry fldLinePrinted=1.
        TestHost.waitFor(() -> Sale.count(app, PosandroBase.Line.CONTENT_URI, "fldLinePrinted=1") == 2);
    }

    @Test
    public void cardChequeAndTipThenANewOrder() {
        Tender tender = tender();

        // Visa is picked before the amount, so the card keypad accepts "3." as 3.
        Dialog card = amount(tender, R.id.img_card_type);
        card.findViewById(R.id.img_visa).performClick();
        keys(card, R.id.n3, R.id.nDot);
        // Keys without a dot are read as pence, so 2, 6, 4 give 2.64, which together with the 3 on
        // card covers the 5.64.
        keys(amount(tender, R.id.img_cheque), R.id.n2, R.id.n6, R.id.n4);
        // Menu item 3 opens the tip keypad, tagged dialogGetAmount, where 5 and 0 give a tip of
        // 0.5.
        shadowOf(tender).clickMenuItem(3);
        idle();
        keys(((DialogFragment) tender.getFragmentManager().findFragmentByTag("dialogGetAmount")).getDialog(), R.id.n5, R.id.n0);
        tender.findViewById(R.id.btn_complete).performClick();
        idle();

        // The row keeps card 3, cheque 2.64 and tip 0.5 apart and lists both CARD and CHEQUE as
        // payments.
        assertEquals("1|3|2.64|0.5|Visa|CARD|CHEQUE",
                Sale.row(app, order, "fldStatus", "fldCard", "fldCheque", "fldTips", "fldCardType", "fldPayment"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // POSITIVE puts new_order = 1 in the result intent.
        assertEquals(1, shadowOf(tender).getResultIntent().getIntExtra("new_order", 0));
    }

    @Test
    public void amountChecks() {
        Tender tender = tender();

        // nothing tendered
        tender.findViewById(R.id.btn_complete).performClick();
        // With nothing tendered, Complete only shows a toast and leaves the order open.
        assertEquals(app.getString(R.string.tender_amount_less), ShadowToast.getTextOfLatestToast());
        // a cheque over the amount due
        Dialog cheque = amount(tender, R.id.img_cheque);
        // 6 is more than the 5.64 due, so the cheque is refused with a toast and the keypad is
        // then cancelled.
        keys(cheque, R.id.n6, R.id.nDot);
        assertEquals(app.getString(R.string.cheque_amount_less), ShadowToast.getTextOfLatestToast());
        cheque.findViewById(R.id.btn_cancel).performClick();
        // a card amount with no card type
        Dialog card = amount(tender, R.id.img_card_type);
        // The card keypad refuses an amount until a card type is picked.
        keys(card, R.id.n6, R.id.nDot);
        assertEquals(app.getString(R.string.msg_select_card_type), ShadowToast.getTextOfLatestToast());
        // a card over the amount due offers the difference as a tip
        card.findViewById(R.id.img_mastercard).performClick();
        // Saving 6 on Mastercard leaves 6 - 5.64 = 0.36 over, which is offered as a tip.
        card.findViewById(R.id.btn_save).performClick();
        idle();
        MaterialDialog tips = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_wish_to_add_tips, "0.36"), tips.getContentView().getText().toString());
        tips.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // The order stays open (status 0) with 6 on card and a 0.36 tip; fldCheque is still null
        // because the refused cheque wrote nothing.
        assertEquals("0|null|6|0.36", Sale.row(app, order, "fldStatus", "fldCheque", "fldCard", "fldTips"));
        // The 6 on card less the 0.36 tip covers the 5.64 due, so nothing remains.
        assertEquals("0.00", ((TextView) tender.findViewById(R.id.txt_remaining)).getText().toString());
        // reset takes the tip off the order as well
        shadowOf(tender).clickMenuItem(1);
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("0|0", Sale.row(app, order, "fldCard", "fldTips"));
        // a card amount of nothing offers no tip and pays nothing
        card = amount(tender, R.id.img_card_type);
        card.findViewById(R.id.img_visa).performClick();
        keys(card, R.id.n0);
        // A card amount of 0 closes the keypad without a tip dialog and writes nothing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0|0", Sale.row(app, order, "fldCard", "fldTips"));
    }

    @Test
    public void sumUpCheckoutDeclinedLeavesTheOrderOpen() {
        Tender tender = sumUpTender();

        checkout(tender);

        // The decline comes back as a toast: no SumUp transaction row is stored and Complete still
        // refuses to close the order.
        assertEquals("No card reader found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Sale.count(app, PosandroBase.SumUp.CONTENT_URI, null));
        tender.findViewById(R.id.btn_complete).performClick();
        assertEquals(app.getString(R.string.tender_amount_less), ShadowToast.getTextOfLatestToast());
        assertEquals("0", Sale.row(app, order, "fldStatus"));
    }

    @Test
    public void sumUpCheckoutApprovedListsTheTransactionPrintsItsSlipAndCompletes() throws Exception {
        // approvingCard is a private static on SumUpAPI; setting it makes the checkout succeed
        // with this card.
        Field approving = SumUpAPI.class.getDeclaredField("approvingCard");
        approving.setAccessible(true);
        approving.set(null, new TransactionInfo.Card("VISA", "4242", "contactless"));
        Tender tender = sumUpTender();
        try {
            checkout(tender);
        } finally {
            // Cleared in finally so that later tests get the declined checkout even if this
            // checkout throws.
            approving.set(null, null);
        }

        // The SumUp total shows the full 5.64 due.
        assertEquals("5.64", ((TextView) tender.findViewById(R.id.txt_sumup)).getText().toString());
        tender.findViewById(R.id.img_sumup_details).performClick();
        idle();
        ListView transactions = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Robolectric must populate the list's items before a first child exists to click.
        shadowOf(transactions).populateItems();
        transactions.performItemClick(transactions.getChildAt(0), 0, 0);
        idle();
        MaterialDialog slip = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The slip shows the merchant currency from preferences and only the last four digits of
        // the card.
        assertEquals("GBP 5.64", ((TextView) slip.findViewById(R.id.txt_amount)).getText().toString());
        assertEquals("**** **** **** 4242", ((TextView) slip.findViewById(R.id.txt_card_number)).getText().toString());
        slip.getActionButton(DialogAction.NEGATIVE).performClick();
        // The receipt printer's output is read here but not asserted.
        Sale.printed(Sale.RECEIPT);

        // The 5.64 taken through SumUp is recorded as a card payment, so Complete closes the
        // order.
        tender.findViewById(R.id.btn_complete).performClick();
        idle();
        assertEquals("1|5.64|CARD", Sale.row(app, order, "fldStatus", "fldCard", "fldPayment"));
    }

    /**
     * Opens Tender straight for the order, with display reference 17 and a push id extra,
     * bypassing NewOrder.
     */
    private Tender tender() {
        return Robolectric.buildActivity(Tender.class, new Intent(app, Tender.class)
                .putExtra(BaseColumns._ID, order).putExtra("fldDisplayReference", 17L).putExtra("fldPushID", "")).setup().get();
    }

    private Tender sumUpTender() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("sumupMerchantLoggedIn", true).putString("sumupMerchantCurrency", "GBP").apply();
        return tender();
    }

    /** The SumUp keypad opens on the amount due; OK checks it out. */
    private static void checkout(Tender tender) {
        tender.findViewById(R.id.img_sumup).performClick();
        // idle lets the keypad dialog show before it is fetched as the latest dialog.
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Opens the amount keypad of a payment method. */
    private static Dialog amount(Tender tender, int method) {
        tender.findViewById(method).performClick();
        idle();
        // Every payment method's keypad uses the same fragment tag, so this finds whichever was
        // opened last.
        return ((DialogFragment) tender.getFragmentManager().findFragmentByTag("dialogAmount")).getDialog();
    }

    /** Presses the keypad keys, then Save. */
    private static void keys(Dialog keypad, int... keys) {
        for (int key : keys) {
            keypad.findViewById(key).performClick();
        }
        keypad.findViewById(R.id.btn_save).performClick();
        // idle lets whatever Save shows or writes settle before the next step.
        idle();
    }
}
