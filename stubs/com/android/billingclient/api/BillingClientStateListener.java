/* Stand-in for the Play billing client (com.android.billingclient:billing): Google Play's billing
 * service is not on these machines. Only the members BaseActivity calls; it answers unpaid (only
 * code among the tests can add a purchase). */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);
    void onBillingServiceDisconnected();
}
