// Stand-in for the SumUp SDK's payment request: what SumUpAPI.checkout charges. No SumUp screen
// shows the title, so it is not kept.
package com.sumup.merchant.reader.api;

import java.math.BigDecimal;

public class SumUpPayment {

    final BigDecimal total;
    final Currency currency;
    final BigDecimal tip;
    final String foreignTransactionId;

    private SumUpPayment(Builder builder) {
        total = builder.total;
        currency = builder.currency;
        tip = builder.tip;
        foreignTransactionId = builder.foreignTransactionId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only seven currencies are listed in this stub, while the SumUp SDK's enum has more, so code
     * naming another SDK currency won't compile against it.
     */
    public enum Currency {
        BRL, CHF, EUR, GBP, PLN, SEK, USD
    }

    public static class Builder {
        private BigDecimal total;
        private Currency currency;
        private BigDecimal tip;
        private String foreignTransactionId;

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public Builder title(String title) {
            return this;
        }

        public Builder tip(BigDecimal tip) {
            this.tip = tip;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            this.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment(this);
        }
    }
}
