package com.evravik.matchus.util;

/**
 * Outcome of a billing call: a billing response code (0 is OK) or a negative code of
 * <code>IabHelper</code>'s own.
 */
public class IabResult {
	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
