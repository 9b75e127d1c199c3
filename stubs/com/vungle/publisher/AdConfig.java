// Stand-in for Vungle's publisher SDK: playback options for one ad.
package com.vungle.publisher;

public class AdConfig {
	private boolean soundEnabled = true;
	private boolean backButtonImmediatelyEnabled;

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	public void setBackButtonImmediatelyEnabled(boolean enabled) {
		this.backButtonImmediatelyEnabled = enabled;
	}
}
