// Stand-in for the SumUp card reader SDK's entry point (card payments can't be had here). No
// SumUp screen is started: each call answers the calling activity at once, on the main looper,
// through Activity's public four-argument onActivityResult (API 35), which hands the request
// code, result code and data to the activity's own onActivityResult.
//   - Login answers logged in (smp-result-code 1).
//   - Payment settings answer that there is no card reader (smp-result-code 2).
//   - Checkout answers unpaid: smp-result-code 2 and a message, with no smp-tx-code and no
//     tx-info. Only a test sets approvingCard (package-private, nothing in the app reaches it);
//     with it set, a checkout is paid with that card: SUCCESSFUL, for the payment's total and
//     tip, in its currency, with its foreign transaction id.
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sumup.merchant.reader.models.TransactionInfo;

import java.util.UUID;

public class SumUpAPI {

    /** The card held to the reader; null (always, outside tests) leaves every checkout unpaid. */
    static TransactionInfo.Card approvingCard;

    /** Wakes the card reader before a checkout; there is none to wake. */
    public static void prepareForCheckout() {
    }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        answer(activity, requestCode, Activity.RESULT_OK, 1, "Logged in");
    }

    public static void openPaymentSettingsActivity(Activity activity, int requestCode) {
        answer(activity, requestCode, Activity.RESULT_CANCELED, 2, "No card reader found");
    }

    /** Nothing of a login is kept, so there is nothing to forget. */
    public static void logout() {
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        TransactionInfo.Card card = approvingCard;
        if (card == null) {
            answer(activity, requestCode, Activity.RESULT_CANCELED, 2, "No card reader found");
            return;
        }
        TransactionInfo info = new TransactionInfo(UUID.randomUUID().toString().substring(0, 10).toUpperCase(),
                payment.total.add(payment.tip).doubleValue(), payment.currency.name(),
                "SUCCESSFUL", payment.foreignTransactionId, card);
        Intent data = new Intent()
                .putExtra("smp-tx-code", info.getTransactionCode())
                .putExtra("tx-info", info);
        answer(activity, requestCode, Activity.RESULT_OK, data, 1, "Transaction successful");
    }

    private static void answer(Activity activity, int requestCode, int resultCode, int smpResultCode, String message) {
        answer(activity, requestCode, resultCode, new Intent(), smpResultCode, message);
    }

    private static void answer(Activity activity, int requestCode, int resultCode, Intent data, int smpResultCode, String message) {
        data.putExtra("smp-result-code", smpResultCode).putExtra("smp-message", message);
        new Handler(Looper.getMainLooper()).post(() -> activity.onActivityResult(requestCode, resultCode, data, null));
    }
}
