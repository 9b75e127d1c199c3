/*
 * Boots the app through the manifest's launcher intent under native graphics, with a Google
 * account added first. The test then steps the main looper until the main menu shows, draws the
 * window's decor view into a bitmap and walks the view tree for its texts.
 */
package com.evravik.matchus;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app in its host, Robolectric, as a device would. A Google account (with a
 * picture) is on the device; the launcher activity of the manifest is started, the splash runs
 * out, the screen is saved to target/start.png and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The account picture is a solid 100 by 100 PNG, and its file URL is stored with a
		// "?sz=100" suffix, as Host.account stores it.
		File picture = new File("target/account_picture.png").getAbsoluteFile();
		Bitmap square = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.rgb(70, 130, 180));
		try (FileOutputStream out = new FileOutputStream(picture)) {
			square.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AccountManager accounts = AccountManager.get(app);
		// The account name can be set with the "account" system property.
		Account account = new Account(System.getProperty("account", "Alex Player"), "com.google");
		shadowOf(accounts).addAccount(account);
		accounts.setUserData(account, "image", picture.toURI() + "?sz=100");

		// The activity class is taken from the launch intent's component, so whichever activity
		// the manifest names as launcher is the one built.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		// Up to 50 rounds of 100 ms of looper time, with a 20 ms real sleep for the app's threads;
		// the loop ends early once the main menu shows, and otherwise the capture goes ahead
		// anyway.
		for (int i = 0; i < 50 && activity.findViewById(R.id.screen_mainmenu).getVisibility() != View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's measured size, and native graphics mode makes draw
		// produce real pixels.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png);
		printTexts(root);
	}

	/**
	 * Depth-first, in child order; a view that is not VISIBLE is skipped along with its whole
	 * subtree, and empty text views print nothing.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
