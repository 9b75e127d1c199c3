// Stand-in for Google Play's in-app billing service, which is the Play Store app's own service:
// it is not served by this app and not rebuilt here. It answers unpaid unless a test says otherwise.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.UUID;

/**
 * One instance per process (per application context), with the service calls of the billing API.
 * Purchase data is signed for real with a key pair of its own, not with Google's.
 */
public class InAppBillingService {
	private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3,
			RESULT_DEVELOPER_ERROR = 5, RESULT_ERROR = 6, RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;
	private static final String INAPP = "inapp";
	private static final Map<Context, InAppBillingService> instances = new WeakHashMap<Context, InAppBillingService>();

	private final Context app;
	private final KeyPair keys;
	private final SecureRandom random = new SecureRandom();
	// sku -> { purchase data, signature, purchase token }
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private boolean paid = false;

	private InAppBillingService(Context app) {
		this.app = app;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(2048, random);
			keys = gen.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The instance of this process; a new one for a new application context. */
	public static synchronized InAppBillingService get(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		InAppBillingService instance = instances.get(app);
		if (instance == null)
			instances.put(app, instance = new InAppBillingService(app));
		return instance;
	}

	/** For tests only: whether a buy is paid (false by default: every buy ends unpaid). */
	public synchronized void setPaid(boolean paid) {
		this.paid = paid;
	}

	/** For tests only: the item counts as owned, with signed purchase data, until consumed. */
	public synchronized void addOwned(String sku) {
		own(sku, "");
	}

	private int check(int apiVersion, String packageName, String type) {
		if (apiVersion < 3 || !INAPP.equals(type))
			return RESULT_BILLING_UNAVAILABLE;
		return app.getPackageName().equals(packageName) ? RESULT_OK : RESULT_DEVELOPER_ERROR;
	}

	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return check(apiVersion, packageName, type);
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		int code = check(apiVersion, packageName, type);
		if (code == RESULT_OK && (sku == null || sku.isEmpty()))
			code = RESULT_DEVELOPER_ERROR;
		else if (code == RESULT_OK && !paid)
			code = RESULT_USER_CANCELED;
		else if (code == RESULT_OK && owned.containsKey(sku))
			code = RESULT_ITEM_ALREADY_OWNED;
		b.putInt("RESPONSE_CODE", code);
		if (code != RESULT_OK)
			return b;
		String[] p = own(sku, developerPayload);
		// what the buy screen answers with
		Intent buy = new Intent();
		buy.putExtra("RESPONSE_CODE", RESULT_OK);
		buy.putExtra("INAPP_PURCHASE_DATA", p[0]);
		buy.putExtra("INAPP_DATA_SIGNATURE", p[1]);
		b.putParcelable("BUY_INTENT", buy);
		return b;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		int code = check(apiVersion, packageName, type);
		b.putInt("RESPONSE_CODE", code);
		if (code != RESULT_OK)
			return b;
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), sigs = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : owned.entrySet()) {
			skus.add(e.getKey());
			data.add(e.getValue()[0]);
			sigs.add(e.getValue()[1]);
		}
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
		return b;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int code = check(apiVersion, packageName, INAPP);
		if (code != RESULT_OK)
			return code;
		for (Map.Entry<String, String[]> e : owned.entrySet()) {
			if (e.getValue()[2].equals(purchaseToken)) {
				owned.remove(e.getKey());
				return RESULT_OK;
			}
		}
		return RESULT_ITEM_NOT_OWNED;
	}

	private String[] own(String sku, String payload) {
		String token = UUID.randomUUID().toString();
		try {
			JSONObject o = new JSONObject();
			o.put("orderId", "GPA." + Long.toString(random.nextLong() & Long.MAX_VALUE));
			o.put("packageName", app.getPackageName());
			o.put("productId", sku);
			o.put("purchaseTime", System.currentTimeMillis());
			o.put("purchaseState", 0);
			o.put("developerPayload", payload == null ? "" : payload);
			o.put("purchaseToken", token);
			String data = o.toString();
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(keys.getPrivate());
			s.update(data.getBytes(StandardCharsets.UTF_8));
			String[] p = { data, Base64.encodeToString(s.sign(), Base64.NO_WRAP), token };
			owned.put(sku, p);
			return p;
		} catch (JSONException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
