/* Stand-in for the Play billing client (com.android.billingclient:billing): Google Play's billing
 * service is not on these machines. Only the members BaseActivity calls; it answers unpaid (only
 * code among the tests can add a purchase). */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
