/*
 * Robolectric tests of the main menu activity, driven through the shared Host helpers and checked
 * through its views, the "settings" preferences and the activities it starts. Before each test the
 * music state is reset and the background music resource is registered with the shadow media
 * player, whose create listener collects every player so tests can see whether music is playing.
 * Billing goes to the InAppBillingService stub, which ends every buy unpaid unless setPaid is
 * called and signs purchase data with its own key pair, so the purchase tests see failures and
 * refused owned items. The menu() and saved() helpers are reused by RulesTest.
 */
package com.evravik.matchus;

import static com.evravik.matchus.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;

import com.android.vending.billing.InAppBillingService;
import com.evravik.matchus.gameutil.MusicManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	/**
	 * Every MediaPlayer created during a test, in creation order, so get(0) is the first one the
	 * menu made.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void music() {
		// a new process: no player yet; the host can play the app's music
		MusicManager.release();
		MusicManager.isMusicPaused = false;
		// Registers a 1000 ms duration with no preparation delay for the URI the music is loaded
		// from, built from the package and the raw resource id; the shadow player has no media
		// info for a source that is not registered.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.evravik.matchus/"
				+ R.raw.background_music), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Called for each player created; the list is an instance field, so each test starts with
		// it empty.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * Returns only after the main menu screen shows, past the splash and sign-in; tests that use
	 * it set an account first, while the signed-out tests start the activity themselves and call
	 * idle instead.
	 */
	static MainMenu menu() {
		MainMenu menu = start(MainMenu.class, new Intent(app(), MainMenu.class));
		until(() -> shown(menu, R.id.screen_mainmenu));
		return menu;
	}

	/**
	 * Mode 0 is MODE_PRIVATE; tests write values with settings() and read what the app stored
	 * through this.
	 */
	static SharedPreferences saved() {
		return app().getSharedPreferences("settings", 0);
	}

	@Test
	public void startSignsInLoadsTheProfileAndShowsTheMenuAfterTheSplash() throws Exception {
		account("Alice", "female");
		MainMenu menu = start(MainMenu.class, new Intent(app(), MainMenu.class));
		// The name appears while the splash is still up and before any player exists, so sign-in
		// and profile loading finish before the music starts.
		until(() -> text(menu, R.id.tv_profile_name).equals("Alice"));
		assertTrue(shown(menu, R.id.screen_splash));
		assertTrue(players.isEmpty());
		until(() -> shown(menu, R.id.screen_mainmenu));
		assertFalse(shown(menu, R.id.screen_splash));
		assertTrue(players.get(0).isPlaying());
		// The default 3 differs from the expected 2 for a female account, so a missing key fails
		// the check.
		assertEquals(2, saved().getInt("profile_gender", 3));
		assertEquals(picture("Alice"), saved().getString("profile_image_url", null));
		Bitmap round = BitmapFactory.decodeStream(menu.openFileInput("profile_image"));
		// The unsigned shift keeps the alpha byte: the saved picture is transparent at its corner
		// and opaque red at its centre, so it was cut round.
		assertEquals(0, round.getPixel(0, 0) >>> 24);
		assertEquals(0xFFFF0000, round.getPixel(round.getWidth() / 2, round.getHeight() / 2));
		// openFileInput throws FileNotFoundException if the small copy was not written.
		assertNotNull(menu.openFileInput("profile_image_small"));
	}

	@Test
	public void failedSignInOffersRestartAndExit() {
		MainMenu menu = start(MainMenu.class, new Intent(app(), MainMenu.class));
		// With no account set, sign-in fails and the alert shows once the looper runs.
		idle();
		assertTrue(shown(menu, R.id.screen_signin_alert_popup));
		click(menu, R.id.btn_restart);
		// Restart launches a new MainMenu and finishes this one; the test then starts another menu
		// to try the exit button.
		assertEquals(MainMenu.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertTrue(menu.isFinishing());
		MainMenu again = start(MainMenu.class, new Intent(app(), MainMenu.class));
		assertTrue(exits(() -> click(again, R.id.btn_exit)));
		assertTrue(again.isFinishing());
	}

	@Test
	public void soundButtonPausesAndRestartsTheMusicAndIsSaved() throws Exception {
		account("Alice", "female");
		MainMenu menu = menu();
		click(menu, R.id.iv_sound);
		assertEquals(R.drawable.ic_sound_off, image(menu, R.id.iv_sound));
		assertFalse(players.get(0).isPlaying());
		click(menu, R.id.iv_sound);
		assertEquals(R.drawable.ic_sound_on, image(menu, R.id.iv_sound));
		assertTrue(players.get(0).isPlaying());
		// The third click leaves sound off; the check follows a click on play, after which the
		// menu has stored its settings.
		click(menu, R.id.iv_sound);
		click(menu, R.id.btn_play);
		assertFalse(saved().getBoolean("sound", true));
	}

	@Test
	public void languageButtonSwitchesBetweenEnglishAndTurkish() throws Exception {
		// Starting from English, each click alternates the language, so three clicks end on
		// Turkish, which play stores.
		settings().putString("lang", "en").commit();
		account("Alice", "female");
		MainMenu menu = menu();
		click(menu, R.id.iv_lang);
		assertEquals(R.drawable.ic_lang_tr, image(menu, R.id.iv_lang));
		assertEquals("Oyna", text(menu, R.id.btn_play));
		click(menu, R.id.iv_lang);
		assertEquals(R.drawable.ic_lang_en, image(menu, R.id.iv_lang));
		assertEquals("Play", text(menu, R.id.btn_play));
		click(menu, R.id.iv_lang);
		click(menu, R.id.btn_play);
		assertEquals("tr", saved().getString("lang", null));
	}

	@Test
	public void creditsOpenTheAboutScreen() throws Exception {
		account("Alice", "female");
		MainMenu menu = menu();
		click(menu, R.id.iv_credits);
		Intent about = shadowOf(menu).getNextStartedActivity();
		assertEquals(About.class.getName(), about.getComponent().getClassName());
		assertFalse(menu.isFinishing());
		assertTrue(text(start(About.class, about), R.id.tv_about).startsWith("Match Us"));
	}

	@Test
	public void profilePictureOpensTheAchievements() throws Exception {
		MainMenu signedOut = start(MainMenu.class, new Intent(app(), MainMenu.class));
		idle();
		click(signedOut, R.id.iv_profile_image);
		// Signed out, a tap on the picture starts nothing for a result.
		assertNull(shadowOf(signedOut).getNextStartedActivityForResult());
		account("Alice", "female");
		MainMenu menu = menu();
		click(menu, R.id.iv_profile_image);
		ShadowActivity.IntentForResult shown = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(MainMenu.RC_ACHIEVEMENTS, shown.requestCode);
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.intent.getAction());
	}

	@Test
	public void profilerAndChatButtonsOfferPurchasesThatBillingLeavesUnpaid() throws Exception {
		// A stored count of 3 appears as the last word of the popup details.
		settings().putInt("profilerCount", 3).commit();
		account("Alice", "female");
		MainMenu menu = menu();
		click(menu, R.id.iv_profiler);
		assertTrue(shown(menu, R.id.screen_purchase_popup));
		assertTrue(text(menu, R.id.tv_purchase_sub_details).endsWith(" 3"));
		assertEquals(menu.getString(R.string.purchase_profile_10), text(menu, R.id.btn_purchase_accept1));
		assertEquals(menu.getString(R.string.purchase_profile_50), text(menu, R.id.btn_purchase_accept2));
		assertFalse(shown(menu, R.id.btn_purchase_accept3));
		// The billing stub answers RESULT_USER_CANCELED while unpaid, so the menu shows the
		// failure toast, closes the popup and keeps the count at 3.
		click(menu, R.id.btn_purchase_accept1);
		idle();
		assertEquals(menu.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(shown(menu, R.id.screen_purchase_popup));
		assertEquals(3, saved().getInt("profilerCount", 0));

		click(menu, R.id.iv_chat);
		// With no chatCount stored the details end in 10.
		assertTrue(text(menu, R.id.tv_purchase_sub_details).endsWith(" 10"));
		click(menu, R.id.btn_purchase_close);
		assertFalse(shown(menu, R.id.screen_purchase_popup));
		click(menu, R.id.iv_chat);
		// Back with the popup open closes it instead of asking to exit.
		back(menu);
		assertFalse(shown(menu, R.id.screen_purchase_popup));
		assertFalse(shown(menu, R.id.screen_exit_popup));
	}

	@Test
	public void watchingTheCachedAdGivesAFreeProfilerAndFreeMessages() throws Exception {
		account("Alice", "female");
		MainMenu menu = menu();
		// With no profilerCount stored the icon shows its alert state.
		assertEquals(R.drawable.ic_profiler_alert, image(menu, R.id.iv_profiler));
		click(menu, R.id.iv_profiler);
		assertEquals(menu.getString(R.string.purchase_profile_free), text(menu, R.id.btn_purchase_accept3));
		click(menu, R.id.btn_purchase_accept3);
		until(() -> !shown(menu, R.id.screen_purchase_popup));
		// Right after the popup closes the count is still 1 (the default 1 also lets a missing key
		// pass); the extra profiler arrives later, together with the "on" icon.
		assertEquals(1, saved().getInt("profilerCount", 1));
		until(() -> saved().getInt("profilerCount", 1) == 2 && image(menu, R.id.iv_profiler) == R.drawable.ic_profiler_on);
		click(menu, R.id.iv_chat);
		click(menu, R.id.btn_purchase_accept3);
		until(() -> !shown(menu, R.id.screen_purchase_popup));
		// The free messages likewise arrive later, raising 10 to 20.
		assertEquals(10, saved().getInt("chatCount", 10));
		until(() -> saved().getInt("chatCount", 10) == 20);
	}

	@Test
	public void noAdsButtonOffersToBuyUntilBought() throws Exception {
		account("Alice", "female");
		MainMenu menu = menu();
		click(menu, R.id.iv_ads);
		assertTrue(shown(menu, R.id.screen_purchase_popup));
		assertEquals(menu.getString(R.string.buy), text(menu, R.id.btn_purchase_accept2));
		click(menu, R.id.btn_purchase_accept2);
		idle();
		assertEquals(menu.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(saved().getBoolean("adsPurchased", false));

		// A second menu started with adsPurchased already stored shows the ads-off icon and offers
		// no popup.
		settings().putBoolean("adsPurchased", true).commit();
		MainMenu bought = menu();
		assertEquals(R.drawable.ic_ads_off, image(bought, R.id.iv_ads));
		click(bought, R.id.iv_ads);
		assertFalse(shown(bought, R.id.screen_purchase_popup));
	}

	@Test
	public void backAsksBeforeExitingAndYesSavesAndEndsTheApp() throws Exception {
		account("Alice", "female");
		MainMenu menu = menu();
		back(menu);
		assertTrue(shown(menu, R.id.screen_exit_popup));
		click(menu, R.id.btn_no);
		assertFalse(shown(menu, R.id.screen_exit_popup));
		back(menu);
		assertTrue(exits(() -> click(menu, R.id.btn_yes)));
		assertTrue(menu.isFinishing());
		// The default false means this passes only if exiting wrote sound as true.
		assertTrue(saved().getBoolean("sound", false));
	}

	@Test
	public void invitationOnTheMenuIsShownClosedOrAcceptedIntoTheRoom() throws Exception {
		Game alice = game("Alice", 2);
		account("Bob", "male");
		MainMenu bob = menu();
		invite(alice, "Bob");
		until(() -> shown(bob, R.id.invitation_popup));
		assertEquals("Alice " + bob.getString(R.string.Message_Invited), text(bob, R.id.tv_invitation_details));
		click(bob, R.id.btn_invitation_close);
		assertFalse(shown(bob, R.id.invitation_popup));

		// A fresh inviter and account for the second round, in which Bob accepts.
		Game alice2 = game("Alice", 2);
		account("Bob", "male");
		invite(alice2, "Bob");
		until(() -> shown(bob, R.id.invitation_popup));
		click(bob, R.id.btn_invitation_accept);
		close(bob);
		// The accepted invitation makes Bob's menu start a Game; starting that intent lets both
		// players reach the game screen.
		Game bobGame = start(Game.class, shadowOf(bob).getNextStartedActivity());
		until(() -> shown(alice2, R.id.screen_game) && shown(bobGame, R.id.screen_game));
	}

	@Test
	public void invitationThatCameWhileClosedIsJoinedAfterSignIn() throws Exception {
		Game alice = game("Alice", 2);
		invite(alice, "Bob");
		account("Bob", "male");
		// An invitation that arrived before the menu started makes it finish on its own after
		// sign-in and open a Game carrying the invitation id.
		MainMenu bob = start(MainMenu.class, new Intent(app(), MainMenu.class));
		until(bob::isFinishing);
		Intent opened = shadowOf(bob).getNextStartedActivity();
		assertNotNull(opened.getStringExtra("invitationId"));
		Game bobGame = start(Game.class, opened);
		until(() -> shown(alice, R.id.screen_game) && shown(bobGame, R.id.screen_game));
	}

	@Test
	public void playSavesTheSettingsAndOpensTheGame() throws Exception {
		account("Alice", "female");
		MainMenu menu = menu();
		click(menu, R.id.btn_play);
		Intent game = shadowOf(menu).getNextStartedActivity();
		assertEquals(Game.class.getName(), game.getComponent().getClassName());
		// The key is present but null: play starts a game without an invitation.
		assertTrue(game.getExtras().containsKey("invitationId"));
		assertNull(game.getStringExtra("invitationId"));
		assertTrue(menu.isFinishing());
		// No language was stored in this test, yet play writes en.
		assertEquals("en", saved().getString("lang", null));
	}

	@Test
	public void ownedPurchasesWhoseSignatureFailsAreNotCredited() throws Exception {
		// Items owned through the stub are signed with its own key pair, so the app's signature
		// check rejects them: the profiler count stays 1, the ads icon stays on and adsPurchased
		// is not stored.
		InAppBillingService.get(app()).addOwned("profiler1");
		InAppBillingService.get(app()).addOwned("ads");
		account("Alice", "female");
		MainMenu menu = menu();
		idle();
		assertEquals(1, saved().getInt("profilerCount", 1));
		assertEquals(R.drawable.ic_ads_on, image(menu, R.id.iv_ads));
		assertFalse(saved().getBoolean("adsPurchased", false));
	}
}
