// Stand-in for the SumUp SDK's login request. The stand-in's login needs no affiliate key, so
// the key is not kept.
package com.sumup.merchant.reader.api;

public class SumUpLogin {

    public static Builder builder(String affiliateKey) {
        return new Builder();
    }

    public static class Builder {
        public SumUpLogin build() {
            return new SumUpLogin();
        }
    }
}
