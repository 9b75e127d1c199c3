package com.evravik.matchus.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase, read from the purchase data JSON that Google Play signed.
 */
public class Purchase {
	private final String sku;
	private final String token;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.sku = o.getString("productId");
		this.token = o.optString("purchaseToken", "");
	}

	public String getSku() {
		return sku;
	}

	String getToken() {
		return token;
	}
}
