/*
 * Robolectric tests of the game rules: QuestionManager is checked against asset files on a game
 * layout inflated with no activity, and levels, chat limits, gender matching, the start-up ad and
 * paid answers are checked on two paired Game activities or on a main menu. Fields such as
 * currQuestionNo and totalScore are set directly on the games to jump to the end of a level, and
 * answers are made through GameTest.answer. The local text helper takes a View, so calls on
 * activities name Host.text explicitly.
 */
package com.evravik.matchus;

import static com.evravik.matchus.GameTest.answer;
import static com.evravik.matchus.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.evravik.matchus.gameutil.QuestionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** The rules the jobs rest on: questions, levels, chat messages, genders, ads and payments. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Inflated with no parent, so QuestionManager can fill the question and answer views without a
	 * running activity.
	 */
	static View questionView() {
		return LayoutInflater.from(app()).inflate(R.layout.game, null);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void questionIdsDoNotRepeatUntilEveryIdWasShown() {
		QuestionManager questions = new QuestionManager(app(), "questions1.txt");
		int count = questions.GetWordCount();
		// At least 12 questions are expected in the file.
		assertTrue(count >= 12);
		View view = questionView();
		Set<Integer> ids = new HashSet<>();
		for (int i = 0; i < count; i++) {
			int id = questions.GenerateRandomId();
			// Ids are 1-based and ids.add returns false for a repeat, so any repeat among the
			// first count draws fails here; each id is then shown as the game would.
			assertTrue(id >= 1 && id <= count && ids.add(id));
			questions.ShowQuestionById(view, id);
		}
		// Once every id was drawn, a further draw still lands in range.
		int next = questions.GenerateRandomId();
		assertTrue(next >= 1 && next <= count);
	}

	@Test
	public void linesOfFiveFourAndThreePartsShowFourThreeAndTwoAnswers() throws Exception {
		List<String> lines = new BufferedReader(new InputStreamReader(app().getAssets().open("questions2.txt"),
				StandardCharsets.UTF_8)).lines().collect(Collectors.toList());
		QuestionManager questions = new QuestionManager(app(), "questions2.txt");
		View view = questionView();
		for (int parts = 5; parts >= 3; parts--) {
			int id = 1;
			// Finds the first line with the wanted number of parts, its 1-based id being the line
			// index plus one; if the file has none, get throws IndexOutOfBoundsException.
			while (lines.get(id - 1).split("\\*").length != parts)
				id++;
			String[] line = lines.get(id - 1).split("\\*");
			questions.ShowQuestionById(view, id);
			assertEquals(line[0], text(view, R.id.tv_question));
			assertEquals(line[2], text(view, R.id.btn_answer2));
			// For example 5 parts give a question and four answers, with buttons 3 and 4 visible;
			// 3 parts give two answers and both hidden.
			assertEquals(parts >= 4, view.findViewById(R.id.btn_answer3).getVisibility() == View.VISIBLE);
			assertEquals(parts == 5, view.findViewById(R.id.btn_answer4).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void aMissingQuestionFileHasNoQuestionsAndLeavesTheViewAlone() {
		QuestionManager questions = new QuestionManager(app(), "missing.txt");
		assertEquals(0, questions.GetWordCount());
		View view = questionView();
		String before = text(view, R.id.tv_question);
		// Id 1 of an empty file changes nothing and does not throw.
		questions.ShowQuestionById(view, 1);
		assertEquals(before, text(view, R.id.tv_question));
	}

	@Test
	public void aLevelIsCompletedWithHalfTheAnswersMatchedAndFailedBelow() throws Exception {
		Game[] g = pair();
		// Both games jump to question 10 with score 4, and later to question 20 with score 8: one
		// more matched answer makes 5 of 10, half, which completes the level, and 9 of 20, below
		// half, which fails it.
		for (Game game : g) {
			set(game, "currQuestionNo", 10);
			set(game, "totalScore", 4);
		}
		answer(g, 1, 1);
		assertEquals(g[0].getString(R.string.completed), Host.text(g[0], R.id.tv_result_text));
		click(g[0], R.id.btn_result);
		click(g[1], R.id.btn_result);
		until(() -> shown(g[0], R.id.screen_game) && shown(g[1], R.id.screen_game));
		for (Game game : g) {
			set(game, "currQuestionNo", 20);
			set(game, "totalScore", 8);
		}
		answer(g, 1, 1);
		for (Game game : g) {
			assertEquals(game.getString(R.string.failed), Host.text(game, R.id.tv_result_text));
			assertEquals(game.getString(R.string.try_again), Host.text(game, R.id.btn_result));
		}
		// The players press the result button in the opposite order to the first round, and the
		// retry leaves currLevel at 1 with the score reset to 0.
		click(g[1], R.id.btn_result);
		click(g[0], R.id.btn_result);
		until(() -> shown(g[0], R.id.screen_game) && shown(g[1], R.id.screen_game));
		assertEquals(1, get(g[0], "currLevel"));
		assertEquals(0, get(g[1], "totalScore"));
	}

	@Test
	public void theLastChatMessageIsSentThenThePurchaseOfferShows() throws Exception {
		// One message left: the first is delivered, the second opens the purchase popup with 0
		// left.
		settings().putInt("chatCount", 1).commit();
		Game[] g = pair();
		EditText message = g[0].findViewById(R.id.etv_send_msg);
		message.setText("one");
		click(g[0], R.id.btn_send_msg);
		ListView received = g[1].findViewById(R.id.lv_msg);
		until(() -> received.getAdapter().getCount() == 1);
		message.setText("two");
		click(g[0], R.id.btn_send_msg);
		assertTrue(shown(g[0], R.id.screen_purchase_popup));
		assertTrue(Host.text(g[0], R.id.tv_purchase_sub_details).endsWith(" 0"));
		// A second later the receiver still holds one message and the text stays in the box, so
		// the second was neither sent nor cleared.
		later(1000);
		assertEquals(1, received.getAdapter().getCount());
		assertEquals("two", message.getText().toString());
	}

	@Test
	public void genderChoicesAreRequiredAndOnlyFittingChoicesMatch() throws Exception {
		Game alice = game("Alice", 3);
		click(alice, R.id.btn_quick_play);
		assertTrue(shown(alice, R.id.container_gender_current));
		click(alice, R.id.btn_gender_accept);
		assertEquals(alice.getString(R.string.gender_error), ShadowToast.getTextOfLatestToast());
		// Without a gender of one's own the accept gives an error toast; with only one's own, the
		// popup stays open for the partner's.
		click(alice, R.id.cb_female_current);
		click(alice, R.id.btn_gender_accept);
		assertTrue(shown(alice, R.id.screen_gender_popup));
		click(alice, R.id.cb_male_partner);
		click(alice, R.id.btn_gender_accept);
		assertFalse(shown(alice, R.id.screen_gender_popup));
		until(() -> shown(alice, R.id.screen_waiting));

		Game carol = game("Carol", 2);
		click(carol, R.id.btn_quick_play);
		// Carol and Bob accept without a click on a gender yet reach waiting, so their choices are
		// already set; after 5 s Carol still waits beside Alice, while Bob is matched with her.
		click(carol, R.id.btn_gender_accept);
		later(5000);
		assertTrue(shown(carol, R.id.screen_waiting) && shown(alice, R.id.screen_waiting));
		Game bob = game("Bob", 1);
		click(bob, R.id.btn_quick_play);
		click(bob, R.id.btn_gender_accept);
		until(() -> shown(alice, R.id.screen_game) && shown(bob, R.id.screen_game));
		assertTrue(shown(carol, R.id.screen_waiting));
	}

	@Test
	public void noStartUpAdOnceNoAdsWasBought() throws Exception {
		settings().putBoolean("adsPurchased", true).commit();
		game("Alice", 2);
		// No dialog at all appears on starting the game.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aPaidAnswerWhoseSignatureFailsTheAppsKeyIsRefused() throws Exception {
		// With paid set, the stub returns a buy intent whose purchase data it signed with its own
		// key; that intent is fed back as a RESULT_OK answer, the app's key rejects the signature,
		// and the count stays at 1 with no dialog.
		InAppBillingService.get(app()).setPaid(true);
		account("Alice", "female");
		MainMenu menu = MainMenuTest.menu();
		click(menu, R.id.iv_profiler);
		click(menu, R.id.btn_purchase_accept1);
		ShadowActivity.IntentForResult buy = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(MainMenu.RC_PURCHASE, buy.requestCode);
		shadowOf(menu).receiveResult(buy.intent, Activity.RESULT_OK, buy.intent);
		idle();
		assertEquals(menu.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, MainMenuTest.saved().getInt("profilerCount", 1));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
