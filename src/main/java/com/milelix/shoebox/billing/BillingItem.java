/*
 * Parses one SKU-details JSON string. productId is required and a missing one throws
 * JSONException, while price and currency code fall back to empty strings.
 */
package com.milelix.shoebox.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product offered by the store, read from the JSON the billing service returns in DETAILS_LIST.
 */
public class BillingItem {
    public final String sku;
    public final String price;
    public final String currencyCode;

    public BillingItem(String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        sku = details.getString("productId");
        price = details.optString("price");
        currencyCode = details.optString("price_currency_code");
    }
}
