// Stand-in for Vungle's publisher SDK: no ad service, just one blank ad that is cached once
// init has run and, when asked, plays for a moment on a background thread.
package com.vungle.publisher;

import android.content.Context;

public class VunglePub {
	private static final VunglePub instance = new VunglePub();
	private static final int AD_MILLIS = 1000;

	private volatile boolean initialized;
	private volatile EventListener listener;

	private VunglePub() {
	}

	public static VunglePub getInstance() {
		return instance;
	}

	public void init(Context context, String appId) {
		initialized = true;
		EventListener l = listener;
		if (l != null)
			l.onCachedAdAvailable();
	}

	public void setEventListener(EventListener listener) {
		this.listener = listener;
		if (initialized && listener != null)
			listener.onCachedAdAvailable();
	}

	public void playAd(AdConfig config) {
		final EventListener l = listener;
		final boolean ready = initialized;
		if (l == null)
			return;
		// Like the SDK, callbacks arrive off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!ready) {
					l.onAdUnavailable("VunglePub.init has not been called");
					return;
				}
				l.onAdStart();
				try {
					Thread.sleep(AD_MILLIS);
				} catch (InterruptedException e) {
					return;
				}
				l.onVideoView(true, AD_MILLIS, AD_MILLIS);
				l.onAdEnd(false);
			}
		}, "VunglePub-ad").start();
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
