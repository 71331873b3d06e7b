// Stand-in for the SumUp SDK's record of a card transaction, which SumUpAPI.checkout returns as
// the "tx-info" extra when a test has it approve. No merchant account stands behind the
// stand-in, so there is no merchant code.
package com.sumup.merchant.reader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionInfo implements Parcelable {

    private final String transactionCode;
    private final double amount;
    private final String currency;
    private final String status;
    private final String foreignTransactionId;
    private final Card card;

    public TransactionInfo(String transactionCode, double amount, String currency, String status,
                           String foreignTransactionId, Card card) {
        this.transactionCode = transactionCode;
        this.amount = amount;
        this.currency = currency;
        this.status = status;
        this.foreignTransactionId = foreignTransactionId;
        this.card = card;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public String getMerchantCode() {
        return null;
    }

    public double getAmount() {
        return amount;
    }

    public String getStatus() {
        return status;
    }

    /** A card reader checkout is always a card payment. */
    public String getPaymentType() {
        return "CARD";
    }

    public String getCurrency() {
        return currency;
    }

    public String getEntryMode() {
        return card.entryMode;
    }

    public String getForeignTransactionId() {
        return foreignTransactionId;
    }

    public Card getCard() {
        return card;
    }

    /** The card as the reader took it: its brand, last four digits, and how it was presented. */
    public static class Card {
        private final String type;
        private final String last4Digits;
        private final String entryMode;

        public Card(String type, String last4Digits, String entryMode) {
            this.type = type;
            this.last4Digits = last4Digits;
            this.entryMode = entryMode;
        }

        public String getType() {
            return type;
        }

        public String getLast4Digits() {
            return last4Digits;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{transactionCode, currency, status, foreignTransactionId,
                card.type, card.last4Digits, card.entryMode});
        dest.writeDouble(amount);
    }

    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            return new TransactionInfo(s[0], in.readDouble(), s[1], s[2], s[3], new Card(s[4], s[5], s[6]));
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
