package com.evravik.matchus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.games.Games;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The host's part in the tests: Google accounts on the device, the clock, and two devices. */
final class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Makes name the device's only Google account, with a gender and a picture file. */
	static void account(String name, String gender) throws IOException {
		AccountManager accounts = AccountManager.get(app());
		shadowOf(accounts).removeAllAccounts();
		Account account = new Account(name, "com.google");
		shadowOf(accounts).addAccount(account);
		accounts.setUserData(account, "gender", gender);
		accounts.setUserData(account, "image", picture(name) + "?sz=100");
	}

	/** A picture of the account: a file: URL, as the profile gives it without its size. */
	static String picture(String name) throws IOException {
		File file = new File(app().getCacheDir(), name + ".png");
		Bitmap square = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			square.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.toURI().toString();
	}

	private static final Map<Activity, ActivityController<?>> started = new HashMap<>();

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.put(controller.get(), controller);
		return controller.get();
	}

	/** What the device does with an activity that has finished: pauses, stops and destroys it. */
	static void close(Activity activity) {
		started.remove(activity).pause().stop().destroy();
		idle();
	}

	/** Game on a device of its own, as MainMenu opens it after saving the profile. */
	static Game game(String name, int gender) throws IOException {
		account(name, gender == 1 ? "male" : "female");
		settings().putString("profile_name", name).putInt("profile_gender", gender)
				.putString("profile_image_url", picture(name)).commit();
		Game game = start(Game.class, new Intent(app(), Game.class).putExtra("invitationId", (String) null));
		idle();
		return game;
	}

	/** Two devices matched by quick play (a woman and a man), both on the game screen. */
	static Game[] pair() throws IOException {
		return quickPlay(game("Alice", 2), game("Bob", 1));
	}

	static Game[] quickPlay(Game... games) {
		for (Game game : games) {
			click(game, R.id.btn_quick_play);
			click(game, R.id.btn_gender_accept);
		}
		until(() -> shown(games[0], R.id.screen_game) && shown(games[1], R.id.screen_game));
		return games;
	}

	static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The device invites player through the select-players screen, answered as a person would. */
	static void invite(Game game, String player) {
		click(game, R.id.btn_invite_friends);
		Intent select = shadowOf(game).getNextStartedActivityForResult().intent;
		ArrayList<String> players = new ArrayList<>();
		players.add(player);
		shadowOf(game).receiveResult(select, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, players));
		idle();
	}

	static android.content.SharedPreferences.Editor settings() {
		return app().getSharedPreferences("settings", 0).edit();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper on Robolectric's clock until done holds; the app's threads get real time. */
	static void until(BooleanSupplier done) {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The drawable resource an image view or a view's background was made from. */
	static int image(Activity activity, int id) {
		View view = activity.findViewById(id);
		return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground())
				.getCreatedFromResId();
	}

	/** Moves a device's game on, e.g. to the last question of a level, without playing it all. */
	static void set(Object target, String field, Object value) throws ReflectiveOperationException {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	static Object get(Object target, String field) throws ReflectiveOperationException {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Runs what may end the app; true when it called System.exit, which is stopped here. */
	static boolean exits(Runnable action) {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			action.run();
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			System.setSecurityManager(null);
		}
	}
}
