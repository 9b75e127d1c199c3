/*
 * Maps each owned sku to its purchase, so a second purchase of one sku replaces the first; an
 * unowned sku gives false or null.
 */
package com.evravik.matchus.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app items owned, by sku.
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(Purchase p) {
		purchases.put(p.getSku(), p);
	}
}
