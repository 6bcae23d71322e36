/*
 * A result container that the inventory runnable fills, keyed by each item's productId, where a
 * later duplicate replaces an earlier one.
 */
package com.milelix.shoebox.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The store's products found by an inventory query, by SKU.
 */
public class BillingInventory {
    public final Map<String, BillingItem> skuMap = new HashMap<String, BillingItem>();
}
