/*
 * Drives the game as pairs of devices would play it, all in one Robolectric process. Each device
 * is a Game activity that Host starts with its own account and saved profile. Tests click views,
 * then use until to step the main looper while the app's threads run, and check screens, texts and
 * drawable ids on both sides. Pairs meet by quick play or by invitation; the tests then cover
 * answer colours, level results that both devices must confirm, achievements, chat, the partner
 * profile, leaving and in-game purchases. Some tests set private Game fields by reflection to jump
 * ahead to a level's last question.
 */
package com.evravik.matchus;

import static com.evravik.matchus.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.echo.holographlibrary.PieGraph;
import com.evravik.matchus.ui.WaitingDialog;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Answer buttons in display order, so index 0 is answer 1 and answer(g, 3, 3) clicks
	 * btn_answer3 on both devices.
	 */
	static final int[] ANSWERS = { R.id.btn_answer1, R.id.btn_answer2, R.id.btn_answer3, R.id.btn_answer4 };

	/** Both devices answer the current question; returns once both have moved on from it. */
	static void answer(Game[] g, int a, int b) {
		// a and b are 1-based, and each device clicks before the wait, since a question only
		// resolves once both have answered.
		click(g[0], ANSWERS[a - 1]);
		click(g[1], ANSWERS[b - 1]);
		// Waits for both clicked buttons to show the normal drawable again, which ends this
		// question's correct or fail colouring; idle then runs the main-thread work still queued.
		until(() -> image(g[0], ANSWERS[a - 1]) == R.drawable.btn_answer_normal
				&& image(g[1], ANSWERS[b - 1]) == R.drawable.btn_answer_normal);
		idle();
	}

	/** The row of the chat list at position, as the list shows it. */
	static View row(Game game, int position) {
		// Builds the row through the adapter rather than from the list's children, so the row
		// exists even if the ListView has not laid it out.
		ListView list = game.findViewById(R.id.lv_msg);
		return list.getAdapter().getView(position, null, list);
	}

	static Intent achievements(Game game) {
		// A click on the profile picture must start an activity for result; if none starts, the
		// call gives null and reading intent throws.
		click(game, R.id.iv_profile_image);
		return shadowOf(game).getNextStartedActivityForResult().intent;
	}

	@Test
	public void startShowsTheSelectionScreenPlaysTheAdAndBackReturnsToTheMenu() throws Exception {
		account("Alice", "female");
		MainMenu menu = MainMenuTest.menu();
		click(menu, R.id.btn_play);
		// The game is started from the very intent that the menu's play button started.
		Game game = start(Game.class, shadowOf(menu).getNextStartedActivity());
		assertTrue(shown(game, R.id.screen_game_selection));
		assertEquals("Alice", text(game, R.id.tv_profile_name));
		// Expects id 0 here, while the partner-profile test below expects the
		// ic_profile_empty_small placeholder for a hidden partner.
		assertEquals(0, image(game, R.id.iv_profile_image));
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad instanceof WaitingDialog);
		// The latest dialog must be a WaitingDialog, and the test waits for it to close before
		// pressing back.
		until(() -> !ad.isShowing());
		back(game);
		MainMenu again = start(MainMenu.class, shadowOf(game).getNextStartedActivity());
		assertTrue(shown(again, R.id.screen_mainmenu));
		assertEquals("Alice", text(again, R.id.tv_profile_name));
	}

	@Test
	public void quickPlayMatchesFittingDevicesWhichExchangeProfilesAndStart() throws Exception {
		Game alice = game("Alice", 2), bob = game("Bob", 1);
		click(alice, R.id.btn_quick_play);
		// Quick play first opens the gender popup, with container_gender_current hidden; accepting
		// it leads to the waiting screen.
		assertTrue(shown(alice, R.id.screen_gender_popup));
		assertFalse(shown(alice, R.id.container_gender_current));
		click(alice, R.id.btn_gender_accept);
		until(() -> shown(alice, R.id.screen_waiting));
		click(bob, R.id.btn_quick_play);
		click(bob, R.id.btn_gender_accept);
		// The two profiles are of opposite genders; both devices reach the game screen only after
		// both have accepted.
		until(() -> shown(alice, R.id.screen_game) && shown(bob, R.id.screen_game));
		// Each device shows the other's name, and both get the same question, so the profiles and
		// the question crossed the match.
		assertEquals("Bob", text(alice, R.id.tv_partner_profile_name));
		assertEquals("Alice", text(bob, R.id.tv_partner_profile_name));
		assertEquals(text(alice, R.id.tv_question), text(bob, R.id.tv_question));
	}

	@Test
	public void invitedFriendAcceptsThePopupAndBothPlay() throws Exception {
		Game alice = game("Alice", 2), bob = game("Bob", 1);
		invite(alice, "Bob");
		until(() -> shown(alice, R.id.screen_waiting) && shown(bob, R.id.invitation_popup));

		// The popup text is the inviter's name, a space, then the Message_Invited string.
		assertEquals("Alice " + bob.getString(R.string.Message_Invited), text(bob, R.id.tv_invitation_details));
		click(bob, R.id.btn_invitation_accept);
		until(() -> shown(alice, R.id.screen_game) && shown(bob, R.id.screen_game));
	}

	@Test
	public void invitationPickedFromTheInboxJoinsItsRoom() throws Exception {
		Game alice = game("Alice", 2), bob = game("Bob", 1);
		invite(alice, "Bob");
		click(bob, R.id.btn_invitations);
		// The inbox intent carries the pending invitations under "invitations"; replying RESULT_OK
		// with the first one under EXTRA_INVITATION joins the inviter's room.
		Intent inbox = shadowOf(bob).getNextStartedActivityForResult().intent;
		ArrayList<Invitation> pending = inbox.getParcelableArrayListExtra("invitations");
		shadowOf(bob).receiveResult(inbox, Activity.RESULT_OK,
				new Intent().putExtra(Multiplayer.EXTRA_INVITATION, pending.get(0)));
		until(() -> shown(alice, R.id.screen_game) && shown(bob, R.id.screen_game));
	}

	@Test
	public void matchingAnswersTurnGreenAndCountMismatchesTurnRed() throws Exception {
		Game[] g = pair();
		String first = text(g[0], R.id.tv_question);
		assertFalse(first.isEmpty());
		assertEquals(first, text(g[1], R.id.tv_question));
		click(g[0], R.id.btn_answer1);
		click(g[1], R.id.btn_answer1);
		// With the same answer, the button first turns correct on both devices, then back to
		// normal once the feedback ends.
		until(() -> image(g[0], R.id.btn_answer1) == R.drawable.btn_answer_correct
				&& image(g[1], R.id.btn_answer1) == R.drawable.btn_answer_correct);
		until(() -> image(g[0], R.id.btn_answer1) == R.drawable.btn_answer_normal);
		idle();
		// After one matching answer, the test expects the correct-answer bar at 10 and a new
		// question shared by both devices.
		assertEquals(10, ((android.widget.ProgressBar) g[0].findViewById(R.id.progressbar_correct)).getProgress());
		assertEquals(text(g[0], R.id.tv_question), text(g[1], R.id.tv_question));
		assertNotEquals(first, text(g[0], R.id.tv_question));

		// Answers 1 and 2 differ, so each device marks both chosen buttons as fail, its own and
		// the partner's, and the fail bar reaches 10.
		click(g[0], R.id.btn_answer1);
		click(g[1], R.id.btn_answer2);
		until(() -> image(g[0], R.id.btn_answer2) == R.drawable.btn_answer_fail
				&& image(g[1], R.id.btn_answer2) == R.drawable.btn_answer_fail);
		assertEquals(R.drawable.btn_answer_fail, image(g[0], R.id.btn_answer1));
		assertEquals(R.drawable.btn_answer_fail, image(g[1], R.id.btn_answer1));
		assertEquals(R.drawable.btn_answer_fail, image(g[1], R.id.btn_answer2));
		until(() -> image(g[0], R.id.btn_answer1) == R.drawable.btn_answer_normal);
		assertEquals(10, ((android.widget.ProgressBar) g[0].findViewById(R.id.progressbar_fail)).getProgress());
	}

	@Test
	public void tenQuestionsMakeALevelWhoseResultBothMustConfirm() throws Exception {
		Game[] g = pair();
		// The first five questions match (1 and 1) and the last five differ (1 and 2), so 5 of 10
		// match: %50 for the level and, on level 1, for the total as well.
		for (int i = 0; i < 10; i++)
			answer(g, 1, i < 5 ? 1 : 2);
		for (Game game : g) {
			assertTrue(shown(game, R.id.screen_level_result));
			assertEquals("Level 1", text(game, R.id.tv_result_level));
			assertEquals("%50", text(game, R.id.tv_chart_current));
			assertEquals("%50", text(game, R.id.tv_chart_total));
			assertEquals(game.getString(R.string.completed), text(game, R.id.tv_result_text));
			assertEquals("Level 2", text(game, R.id.btn_result));
		}
		PieGraph current = g[0].findViewById(R.id.chart_current), total = g[0].findViewById(R.id.chart_total);
		// The slices are polled because their values need not be set at once: slice 1 of the
		// current chart and slice 2 of the total chart reach 5.
		until(() -> current.getSlices().get(1).getValue() == 5 && total.getSlices().get(2).getValue() == 5);
		assertEquals(0, current.getSlices().get(0).getValue(), 0);
		// The first device to confirm gets a dialog and stays on the result screen; the next level
		// starts only when the other device confirms, and the dialog then closes.
		click(g[0], R.id.btn_result);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idle();
		assertTrue(shown(g[0], R.id.screen_level_result));
		click(g[1], R.id.btn_result);
		until(() -> shown(g[0], R.id.screen_game) && shown(g[1], R.id.screen_game));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void achievementsGrowAtEachGameStartAndUnlockAtLevelsFiveAndTen() throws Exception {
		// No account is added in this test, so a click on the profile picture must start no
		// activity.
		Game signedOut = start(Game.class, new Intent(app(), Game.class).putExtra("invitationId", (String) null));
		idle();
		click(signedOut, R.id.iv_profile_image);
		assertNull(shadowOf(signedOut).getNextStartedActivityForResult());
		Game[] g = pair();
		// After one pair has started, each of the three ids in the steps bundle is at 1.
		Bundle steps = achievements(g[0]).getBundleExtra("steps");
		for (String id : new String[] { "CgkI-9al1rsPEAIQAQ", "CgkI-9al1rsPEAIQAg", "CgkI-9al1rsPEAIQAw" })
			assertEquals(1, steps.getInt(id));
		// Both devices go to level 5 with currQuestionNo 10 and totalScore 9, so one matching
		// answer ends the level and unlocks exactly one id.
		for (Game game : g) {
			set(game, "currLevel", 5);
			set(game, "currQuestionNo", 10);
			set(game, "totalScore", 9);
		}
		answer(g, 1, 1);
		assertEquals("[CgkI-9al1rsPEAIQBA]", achievements(g[0]).getStringArrayListExtra("unlocked").toString());
		click(g[0], R.id.btn_result);
		click(g[1], R.id.btn_result);
		until(() -> shown(g[0], R.id.screen_game) && shown(g[1], R.id.screen_game));
		// After the same jump at level 10, the unlocked list holds the level-5 id and then the new
		// one, in that order.
		for (Game game : g) {
			set(game, "currLevel", 10);
			set(game, "currQuestionNo", 20);
			set(game, "totalScore", 19);
		}
		answer(g, 2, 2);
		assertEquals("[CgkI-9al1rsPEAIQBA, CgkI-9al1rsPEAIQBQ]",
				achievements(g[1]).getStringArrayListExtra("unlocked").toString());
	}

	@Test
	public void chatSpendsAMessageShowsItDeliveredAndTellsThePartner() throws Exception {
		Game[] g = pair();
		// Chat turns the switch button into the game icon; the partner's status shows
		// partner_on_chat, then partner_typing once text is entered.
		click(g[0], R.id.btn_switch);
		assertTrue(shown(g[0], R.id.screen_chat));
		assertEquals(R.drawable.btn_game_normal, image(g[0], R.id.btn_switch));
		until(() -> text(g[1], R.id.tv_partner_profile_status).equals(g[1].getString(R.string.partner_on_chat)));
		((EditText) g[0].findViewById(R.id.etv_send_msg)).setText("hello");
		until(() -> text(g[1], R.id.tv_partner_profile_status).equals(g[1].getString(R.string.partner_typing)));
		click(g[0], R.id.btn_send_msg);
		// Sending one message leaves chatCount at 9.
		assertEquals(9, get(g[0], "chatCount"));
		// The partner's switch button shows the chat alert, and its first row holds the received
		// text.
		until(() -> image(g[1], R.id.btn_switch) == R.drawable.btn_chat_alert);
		assertEquals("hello", ((TextView) row(g[1], 0).findViewById(R.id.tv_chat_received)).getText().toString());
		((EditText) g[0].findViewById(R.id.etv_send_msg)).setText("hello");
		click(g[0], R.id.btn_send_msg);
		idle();
		// Both rows sent by g[0] show the sent tick once the looper has run.
		for (int i = 0; i < 2; i++) {
			ImageView tick = row(g[0], i).findViewById(R.id.iv_chat_sent_status);
			assertEquals(R.drawable.ic_msg_sent, shadowOf(tick.getDrawable()).getCreatedFromResId());
		}
		click(g[1], R.id.btn_switch);
		assertTrue(shown(g[1], R.id.screen_chat));
	}

	@Test
	public void partnerProfileShowsWithAProfilerLeftElseOffersToBuyOne() throws Exception {
		// Both devices share the settings file, so profilerCount is set before each one starts: 1
		// for the first device, 0 for the second.
		settings().putInt("profilerCount", 1).commit();
		Game alice = game("Alice", 2);
		settings().putInt("profilerCount", 0).commit();
		Game bob = game("Bob", 1);
		quickPlay(alice, bob);
		assertEquals("Bob", text(alice, R.id.tv_partner_profile_name));
		assertEquals(0, image(alice, R.id.iv_partner_profile_image));
		// The first device spends its profiler to see the partner's name and picture; the second
		// device, having none, sees profiler_desc_in_game and the empty placeholder.
		assertEquals(0, get(alice, "profilerCount"));
		assertEquals(bob.getString(R.string.profiler_desc_in_game), text(bob, R.id.tv_partner_profile_name));
		assertEquals(R.drawable.ic_profile_empty_small, image(bob, R.id.iv_partner_profile_image));
		// On each device the partner picture must be shown, non-empty and square, and lie wholly
		// inside the profile status bar in window coordinates.
		for (Game game : new Game[] { alice, bob }) {
			View bar = game.findViewById(R.id.status_bar_profile), picture = game.findViewById(R.id.iv_partner_profile_image);
			int[] b = new int[2], p = new int[2];
			bar.getLocationInWindow(b);
			picture.getLocationInWindow(p);
			assertTrue(picture.isShown() && picture.getWidth() > 0 && picture.getWidth() == picture.getHeight());
			assertTrue(p[0] >= b[0] && p[1] >= b[1] && p[0] + picture.getWidth() <= b[0] + bar.getWidth()
					&& p[1] + picture.getHeight() <= b[1] + bar.getHeight());
		}
		// Without a profiler, tapping the partner offers the 10-profile purchase; the device that
		// already sees the profile gets no popup.
		click(bob, R.id.container_partner);
		assertTrue(shown(bob, R.id.screen_purchase_popup));
		assertEquals(bob.getString(R.string.purchase_profile_10), text(bob, R.id.btn_purchase_accept1));
		click(alice, R.id.container_partner);
		assertFalse(shown(alice, R.id.screen_purchase_popup));
	}

	@Test
	public void leavingAsksFirstAndThePartnerIsToldAndLeavesToo() throws Exception {
		Game[] g = pair();
		// Back first asks in the exit popup; yes sends g[0] to game selection and shows the leave
		// popup on g[1].
		back(g[0]);
		assertTrue(shown(g[0], R.id.screen_exit_popup));
		click(g[0], R.id.btn_yes);
		until(() -> shown(g[0], R.id.screen_game_selection) && shown(g[1], R.id.screen_leave_popup));
		assertFalse(shown(g[0], R.id.screen_exit_popup));
		click(g[1], R.id.btn_leave);
		until(() -> shown(g[1], R.id.screen_game_selection));
		assertFalse(shown(g[1], R.id.screen_leave_popup));
	}

	@Test
	public void backOnTheLevelResultDropsOutAndThePartnerIsToldAndLeavesToo() throws Exception {
		Game[] g = pair();
		// With currQuestionNo set to 10, one answer brings both devices to the level result.
		for (Game game : g)
			set(game, "currQuestionNo", 10);
		answer(g, 1, 1);
		click(g[1], R.id.btn_result);
		// g[1] confirms and waits; g[0] presses back and is then torn down, which g[1] must see as
		// a leave, with its waiting dialog closed.
		back(g[0]);
		close(g[0]);
		until(() -> shown(g[1], R.id.screen_leave_popup));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		click(g[1], R.id.btn_leave);
		until(() -> shown(g[1], R.id.screen_game_selection));
	}

	@Test
	public void backOnTheWaitingScreenLeavesTheRoom() throws Exception {
		Game alice = game("Alice", 2);
		click(alice, R.id.btn_quick_play);
		click(alice, R.id.btn_gender_accept);
		until(() -> shown(alice, R.id.screen_waiting));
		back(alice);
		assertTrue(shown(alice, R.id.screen_game_selection));
		Game bob = game("Bob", 1);
		click(bob, R.id.btn_quick_play);
		click(bob, R.id.btn_gender_accept);
		until(() -> shown(bob, R.id.screen_waiting));
		// Five seconds of looper time pass and the second device is still waiting, so it was not
		// matched into the room that the first device left.
		later(5000);
		assertTrue(shown(bob, R.id.screen_waiting));
		assertTrue(shown(alice, R.id.screen_game_selection));
	}

	@Test
	public void purchasesInTheGameEndUnpaid() throws Exception {
		// With no messages left, sending opens the purchase popup; buying then ends with the
		// purchase_failed toast, a hidden popup and chatCount still 0.
		settings().putInt("chatCount", 0).commit();
		Game alice = game("Alice", 2);
		((EditText) alice.findViewById(R.id.etv_send_msg)).setText("hi");
		click(alice, R.id.btn_send_msg);
		assertTrue(shown(alice, R.id.screen_purchase_popup));
		click(alice, R.id.btn_purchase_accept1);
		idle();
		assertEquals(alice.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(shown(alice, R.id.screen_purchase_popup));
		assertEquals(0, get(alice, "chatCount"));
	}
}
