package com.maven.mavenflip.util.util_iab;

import org.json.JSONException;
import org.json.JSONObject;

/** A product of the store, read from the JSON the billing service answers for it. */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mCurrency;
    private final double mPriceValue;
    private final String mSubscriptionPeriod;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mTitle = o.optString("title");
        mCurrency = o.optString("currency");
        mPriceValue = o.optDouble("priceValue", 0);
        mSubscriptionPeriod = o.optString("subscriptionPeriod");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The price with its currency and, for a subscription, its period. */
    public String getPrice() {
        String price = mCurrency + " " + String.format(java.util.Locale.ROOT, "%.2f", mPriceValue);
        return mSubscriptionPeriod.isEmpty() ? price : price + " / " + mSubscriptionPeriod;
    }
}
