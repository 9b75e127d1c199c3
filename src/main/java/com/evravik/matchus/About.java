/*
 * Shows the credits layout and sets the tv_about text to the Lato Regular font, which is loaded
 * from the app's assets on each creation.
 */
package com.evravik.matchus;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Credits screen, opened from the main menu.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView tv_about = (TextView) findViewById(R.id.tv_about);
		tv_about.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/LatoRegular.ttf"));
	}
}
