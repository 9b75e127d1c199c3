package com.evravik.matchus.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * In-app billing (API 3) through Google Play's billing service. Every purchase, bought or owned,
 * is checked against its signature with the app's public key before it counts.
 */
public class IabHelper {
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	// codes of this helper's own, beside the service's response codes
	private static final int ERROR_BAD_RESPONSE = -1002, ERROR_VERIFICATION = -1003,
			ERROR_USER_CANCELLED = -1005, ERROR_NOT_SET_UP = -1008;

	private final Context ctx;
	private final String publicKey;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private InAppBillingService service;
	private boolean setupDone = false;
	private int purchaseRequestCode;
	private String purchaseSku;
	private OnIabPurchaseFinishedListener purchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** @param base64PublicKey	The app's licence key from Google Play, Base64 X.509. */
	public IabHelper(Context ctx, String base64PublicKey) {
		this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		this.publicKey = base64PublicKey;
	}

	/** Connects to the billing service and reports on the main thread whether in-app billing is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		int code;
		try {
			service = InAppBillingService.get(ctx);
			code = service.isBillingSupported(API_VERSION, ctx.getPackageName(), ITEM_TYPE_INAPP);
		} catch (RuntimeException e) {
			code = ERROR_NOT_SET_UP;
		}
		setupDone = code == 0;
		final IabResult result = new IabResult(code);
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	private void checkSetup() {
		if (!setupDone)
			throw new IllegalStateException("In-app billing is not set up");
	}

	/** Lists the owned in-app items whose signature checks out; reports on the main thread. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetup();
		final Inventory inv = new Inventory();
		Bundle b = service.getPurchases(API_VERSION, ctx.getPackageName(), ITEM_TYPE_INAPP, null);
		int code = b.getInt("RESPONSE_CODE", ERROR_BAD_RESPONSE);
		List<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		List<String> sigs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		if (code == 0 && (data == null || sigs == null || data.size() != sigs.size()))
			code = ERROR_BAD_RESPONSE;
		boolean refused = false;
		for (int i = 0; code == 0 && i < data.size(); i++) {
			Purchase p = verified(data.get(i), sigs.get(i));
			if (p != null)
				inv.addPurchase(p);
			else
				refused = true;
		}
		if (code == 0 && refused)
			code = ERROR_VERIFICATION;
		final IabResult result = new IabResult(code);
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/**
	 * Asks the service for the buy screen of the sku and starts it; the outcome comes to
	 * <code>handleActivityResult</code>. A refusal by the service goes to the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		checkSetup();
		Bundle b = service.getBuyIntent(API_VERSION, ctx.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
		int code = b.getInt("RESPONSE_CODE", ERROR_BAD_RESPONSE);
		Intent buy = b.getParcelable("BUY_INTENT");
		if (code == 0 && buy == null)
			code = ERROR_BAD_RESPONSE;
		if (code != 0) {
			listener.onIabPurchaseFinished(new IabResult(code), null);
			return;
		}
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchaseListener = listener;
		act.startActivityForResult(buy, requestCode);
	}

	/**
	 * Reads the buy screen's answer.
	 * @return	false when the request code is not that of a purchase in progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		int code;
		Purchase p = null;
		if (resultCode == Activity.RESULT_CANCELED)
			code = ERROR_USER_CANCELLED;
		else if (resultCode != Activity.RESULT_OK || data == null)
			code = ERROR_BAD_RESPONSE;
		else {
			// no RESPONSE_CODE means OK in the billing API
			code = data.getIntExtra("RESPONSE_CODE", 0);
			if (code == 0) {
				p = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				if (p == null || !p.getSku().equals(purchaseSku)) {
					p = null;
					code = ERROR_VERIFICATION;
				}
			}
		}
		listener.onIabPurchaseFinished(new IabResult(code), p);
		return true;
	}

	/** Consumes the purchase at the service; reports on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		int code = ERROR_NOT_SET_UP;
		if (setupDone)
			code = purchase.getToken().isEmpty() ? ERROR_BAD_RESPONSE
					: service.consumePurchase(API_VERSION, ctx.getPackageName(), purchase.getToken());
		final IabResult result = new IabResult(code);
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** The purchase if its data is signed with the app's key, else null. */
	private Purchase verified(String data, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(data.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(data) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
