/*
 * Holds the subscription product ids and returns them by product type, ready to use in product
 * detail queries.
 */
package com.galbetra.familyorganizer.Billing;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.List;

public final class BillingConstants {
    private BillingConstants(){}

    public static final String SKU_PREMIUM_MONTHLY = "com.galbetra.familyorganizer.subscription.premium_monthly";

    private static final String[] SUBSCRIPTIONS_SKUS = new String[]{SKU_PREMIUM_MONTHLY};

    public static final List<String> getSkuList(@BillingClient.SkuType String itemType) {
        // Only the subscription type yields a list, holding just the premium monthly id; any other
        // type, in-app included, returns null, which callers must handle.
        return BillingClient.SkuType.SUBS.equals(itemType) ? Arrays.asList(SUBSCRIPTIONS_SKUS) : null;
    }
}
