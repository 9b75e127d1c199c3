/*
 * Main-menu activity of the game. It shows a timed splash, signs the player in to Google Play
 * Games and Google+, and loads their display name and circular avatar. It then reveals a menu from
 * which the player can start a match, buy credits, toggle sound or language, or accept an
 * invitation. The splash ends only once both readySignalFromSplash (set by a 3-second timer) and
 * readySignalFromGoogle (set after the profile loads, from the local cache or through the
 * backgroundTasks AsyncTask) are true; each path calls endSplash, and the later one reveals the
 * menu. Purchases flow from the popup's purchasingItem/purchasingSubItem through purchaseHelper
 * and its consume callbacks into OnCompletedPurchase, which persists counters in the "settings"
 * preferences. A rewarded video ad serves as a free third option and is credited by
 * vungleListener.
 */
package com.evravik.matchus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.google.example.games.basegameutils.GameHelper;
import com.evravik.matchus.gameutil.CircularBitmapGenerator;
import com.evravik.matchus.gameutil.MusicManager;
import com.evravik.matchus.ui.WaitingDialog;
import com.evravik.matchus.util.IabHelper;
import com.evravik.matchus.util.IabResult;
import com.evravik.matchus.util.Inventory;
import com.evravik.matchus.util.Purchase;
import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class MainMenu extends BaseGameActivity implements View.OnClickListener, OnInvitationReceivedListener {
	/**
	 * Request codes tell results apart in onActivityResult: RC_ACHIEVEMENTS results are ignored,
	 * and everything else is offered to purchaseHelper first.
	 */
	static final int RC_PURCHASE = 10003;
	static final int RC_ACHIEVEMENTS = 10004;
	/**
	 * Full-screen containers toggled by switchToScreen; after each call exactly the chosen one is
	 * visible and every other id in this array is GONE.
	 */
	static final int[] SCREENS = { R.id.screen_splash, R.id.screen_mainmenu };
	/**
	 * Stays -1 until a screen is chosen; onKeyDown compares it with the splash id to decide
	 * whether the back key does anything.
	 */
	int mCurScreen = -1;

	private ImageView iv_loading_bar;
	private Animation rotateForever;
	/**
	 * Created only when the splash is shown; checkInvitation cancels it so onFinish cannot call
	 * endSplash after the activity has left for Game.
	 */
	CountDownTimer splashTimer;

	private TextView tv_profile_name;
	private ImageView iv_profile_image;
	private Bitmap profile_image;
	private boolean isSoundOn = true;
	private Button btn_play;
	private ImageView btn_profiler;
	private ImageView btn_chat;
	private ImageView btn_ads;
	private ImageView btn_sound;
	private ImageView btn_lang;
	private ImageView btn_credits;
	private Button btn_yes;
	private Button btn_no;
	private Button btn_restart;
	private Button btn_exit;
	/**
	 * After onCreate this holds only "en" or "tr"; the language button flips between the two, and
	 * saveSettings persists it.
	 */
	private String lang = "en";
	private boolean isAdsPurchased = false;
	/**
	 * Cleared just before starting Game or About so onPause, onStop and onDestroy leave the music
	 * playing across the switch; onResume sets it back to true.
	 */
	private boolean willMusicStop = true;
	/**
	 * These two flags gate endSplash: one is set when the profile is ready, the other when the
	 * splash timer finishes, in either order.
	 */
	private boolean readySignalFromGoogle = false;
	private boolean readySignalFromSplash = false;
	private String profile_name;
	/**
	 * Gender code written by backgroundTasks: 1 male, 2 female, 3 any other value, which is also
	 * the default when nothing is stored.
	 */
	private int profile_gender = 3;
	private String profile_image_url;
	/**
	 * Read from the launching intent's extras; when true the splash and its timer are skipped and
	 * the menu is shown at once.
	 */
	private boolean mustHideSplash = false;

	private TextView tv_popup_details;
	private TextView tv_purchase_details;
	private TextView tv_purchase_sub_details;
	private TextView tv_signin_alert_details;
	private TextView tv_invitation_details;

	private Button btn_invitation_close;
	private Button btn_invitation_accept;
	private Button btn_purchase_accept1;
	private Button btn_purchase_accept2;
	private Button btn_purchase_accept3;
	private Button btn_purchase_close;

	private Typeface LatoBold;
	private Typeface LatoRegular;

	/**
	 * Set by onInvitationReceived and handed to Game when the accept button is pressed; a newer
	 * invitation overwrites it.
	 */
	private String mIncomingInvitationId = null;

	/**
	 * purchasingItem is 0 for profilers, 1 for chat messages, 2 for ad removal and -1 for none;
	 * purchasingSubItem is 1 or 2 for the paid packs, 3 for the free video and -1 for none.
	 */
	private int purchasingItem = -1;
	private int purchasingSubItem = -1;

	/**
	 * These defaults equal the thresholds (profilerCount <= 1, chatCount <= 10) at which the free
	 * video option and the alert icons appear.
	 */
	private int profilerCount = 1;
	private int chatCount = 10;

	private WaitingDialog dialogLoading;

	/**
	 * OnCompletedPurchase maps the SKUs to credits: profiler1 adds 10 profilers, profiler2 adds
	 * 50, chat1 adds 50 messages, chat2 adds 100, and ads sets the ad-removal flag.
	 */
	private final String SKU_PROFILER1 = "profiler1";
	private final String SKU_PROFILER2 = "profiler2";
	private final String SKU_CHAT1 = "chat1";
	private final String SKU_CHAT2 = "chat2";
	private final String SKU_ADS = "ads";

	private String loadingStr = "Loading...";

	/**
	 * Set when the splash is skipped but the cached images are missing and the player is not yet
	 * signed in, so onSignInSucceeded fetches the profile instead of only checking invitations.
	 */
	private boolean notLoadedFromLocal = false;

	final VunglePub vunglePub = VunglePub.getInstance(); // gets the Vungle
															// publisher
															// singleton

	private boolean isCachedAdAvailable = false;

	/**
	 * The games and Plus clients and the Plus profile scope are requested before super.onCreate so
	 * they are in place when the base activity sets up its game helper.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// games and plus clients
		setRequestedClients(GameHelper.CLIENT_GAMES | GameHelper.CLIENT_PLUS);
		GameHelper helper = getGameHelper();
		GoogleApiClient.Builder builder = helper.createApiClientBuilder();

		builder.addApi(Plus.API);
		builder.addScope(Plus.SCOPE_PLUS_PROFILE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);

		LatoBold = Typeface.createFromAsset(this.getAssets(),
				"fonts/LatoBold.ttf");
		LatoRegular = Typeface.createFromAsset(this.getAssets(),
				"fonts/LatoRegular.ttf");

		tv_profile_name = (TextView) findViewById(R.id.tv_profile_name);
		tv_profile_name.setTypeface(LatoRegular);
		iv_profile_image = (ImageView) findViewById(R.id.iv_profile_image);
		iv_profile_image.setOnClickListener(this);

		iv_loading_bar = (ImageView) findViewById(R.id.iv_loading_bar);
		rotateForever = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.rotate_forever);
		rotateForever.setInterpolator(new LinearInterpolator());

		// Extras can be absent, for instance on a launcher start, in which case the splash is
		// shown.
		Bundle bundle = this.getIntent().getExtras();
		mustHideSplash = false;
		if (bundle != null) {
			mustHideSplash = bundle.getBoolean("mustHideSplash");
		}

		// Profile values cached by an earlier backgroundTasks run; they let the menu show a name
		// without waiting for the network.
		SharedPreferences settings = getSharedPreferences(
				"settings", Context.MODE_PRIVATE);
		profile_name = settings.getString("profile_name", null);
		profile_gender = settings.getInt("profile_gender", 3);
		profile_image_url = settings.getString("profile_image_url", null);

		// Splash-free path: the cached avatar files are tried first. If both decode, the large one
		// is shown and the Google signal is set. The splash signal stays false because no timer
		// runs here, so this endSplash call changes nothing; the menu was already shown by
		// switchToScreen above.
		if (mustHideSplash) {
			switchToScreen(R.id.screen_mainmenu);

			if (profile_name != null) {
				tv_profile_name.setText(profile_name);
			}
			// The small image is decoded only to confirm that both cache files exist; it is
			// recycled immediately because only the large one is displayed.
			Bitmap profile_image_small = null;
			try {
				FileInputStream fis = openFileInput("profile_image");
				profile_image = BitmapFactory.decodeStream(fis);
				fis.close();

				fis = openFileInput("profile_image_small");
				profile_image_small = BitmapFactory.decodeStream(fis);
				fis.close();
			} catch (FileNotFoundException e3) {

			} catch (IOException e3) {

			}
			if (profile_image != null && profile_image_small != null) {
				profile_image_small.recycle();

				if (profile_image != null) {
					iv_profile_image.setImageBitmap(profile_image);
				}
				readySignalFromGoogle = true;
				endSplash();
			} else if (isSignedIn()) {
				new backgroundTasks().execute();
			} else
				notLoadedFromLocal = true;
		} else {
			iv_loading_bar.startAnimation(rotateForever);

			// Three-second splash with a 1-second tick that does nothing; only onFinish matters,
			// and it supplies the splash half of the endSplash condition.
			splashTimer = new CountDownTimer(3000, 1000) {
				public void onFinish() {
					readySignalFromSplash = true;
					endSplash();
				}

				public void onTick(long millisUntilFinished) {
				}
			}.start();

			// Set directly rather than through switchToScreen, which leaves screen visibility as
			// the layout defines it while onKeyDown still treats back as swallowed during the
			// splash.
			mCurScreen = R.id.screen_splash;
		}

		btn_play = (Button) findViewById(R.id.btn_play);
		btn_play.setOnClickListener(this);
		btn_play.setTypeface(LatoBold);

		btn_profiler = (ImageView) findViewById(R.id.iv_profiler);
		btn_profiler.setOnClickListener(this);

		btn_chat = (ImageView) findViewById(R.id.iv_chat);
		btn_chat.setOnClickListener(this);

		btn_ads = (ImageView) findViewById(R.id.iv_ads);
		btn_ads.setOnClickListener(this);

		btn_sound = (ImageView) findViewById(R.id.iv_sound);
		btn_sound.setOnClickListener(this);

		btn_lang = (ImageView) findViewById(R.id.iv_lang);
		btn_lang.setOnClickListener(this);

		btn_credits = (ImageView) findViewById(R.id.iv_credits);
		btn_credits.setOnClickListener(this);

		btn_invitation_accept = (Button) findViewById(R.id.btn_invitation_accept);
		btn_invitation_accept.setOnClickListener(this);
		btn_invitation_accept.setTypeface(LatoBold);

		btn_invitation_close = (Button) findViewById(R.id.btn_invitation_close);
		btn_invitation_close.setOnClickListener(this);

		btn_yes = (Button) findViewById(R.id.btn_yes);
		btn_yes.setTypeface(LatoBold);
		btn_yes.setOnClickListener(this);

		btn_no = (Button) findViewById(R.id.btn_no);
		btn_no.setTypeface(LatoBold);
		btn_no.setOnClickListener(this);

		btn_restart = (Button) findViewById(R.id.btn_restart);
		btn_restart.setTypeface(LatoBold);
		btn_restart.setOnClickListener(this);

		btn_exit = (Button) findViewById(R.id.btn_exit);
		btn_exit.setTypeface(LatoBold);
		btn_exit.setOnClickListener(this);

		btn_purchase_accept1 = (Button) findViewById(R.id.btn_purchase_accept1);
		btn_purchase_accept1.setTypeface(LatoBold);
		btn_purchase_accept1.setOnClickListener(this);

		btn_purchase_accept2 = (Button) findViewById(R.id.btn_purchase_accept2);
		btn_purchase_accept2.setTypeface(LatoBold);
		btn_purchase_accept2.setOnClickListener(this);

		btn_purchase_accept3 = (Button) findViewById(R.id.btn_purchase_accept3);
		btn_purchase_accept3.setTypeface(LatoBold);
		btn_purchase_accept3.setOnClickListener(this);

		btn_purchase_close = (Button) findViewById(R.id.btn_purchase_close);
		btn_purchase_close.setTypeface(LatoBold);
		btn_purchase_close.setOnClickListener(this);

		// An empty stored language means this is the first run. The device language is used if it
		// is "en" or "tr"; anything else, for example "de", falls back to "en". The result is
		// saved so later launches skip this step.
		lang = settings.getString("lang", "");

		if (lang.equals("")) {
			lang = Locale.getDefault().getLanguage();
			if ((!lang.equals("en"))
					&& (!lang.equals("tr"))) {
				lang = "en";
			}

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("lang", lang);
			editor.commit();
		}

		// The locale is applied to the resources before any getString call below, so every label
		// set in the rest of onCreate comes out in the chosen language.
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration mConfig = new Configuration();
		mConfig.locale = locale;
		getBaseContext().getResources().updateConfiguration(mConfig,
				getBaseContext().getResources().getDisplayMetrics());

		tv_popup_details = (TextView) findViewById(R.id.tv_popup_details);
		tv_popup_details.setTypeface(LatoRegular);
		tv_popup_details.setText(getResources().getString(R.string.game_exit_info));

		tv_purchase_details = (TextView) findViewById(R.id.tv_purchase_details);
		tv_purchase_details.setTypeface(LatoRegular);
		tv_purchase_sub_details = (TextView) findViewById(R.id.tv_purchase_sub_details);
		tv_purchase_sub_details.setTypeface(LatoRegular);

		tv_signin_alert_details = (TextView) findViewById(R.id.tv_signin_alert_details);
		tv_signin_alert_details.setTypeface(LatoRegular);
		tv_signin_alert_details.setText(getResources().getString(R.string.signin_alert_desc));

		tv_invitation_details = (TextView) findViewById(R.id.tv_invitation_details);
		tv_invitation_details.setTypeface(LatoRegular);

		// Credit counters and the ad-removal flag persisted by OnCompletedPurchase and the
		// video-ad listener.
		isSoundOn = settings.getBoolean("sound", true);
		profilerCount = settings.getInt("profilerCount", 1);
		chatCount = settings.getInt("chatCount", 10);
		isAdsPurchased = settings.getBoolean("adsPurchased", false);

		btn_play.setText(getResources().getString(R.string.play));
		tv_popup_details.setText(getResources().getString(R.string.game_exit_info));
		btn_yes.setText(getResources().getString(R.string.yes));
		btn_no.setText(getResources().getString(R.string.no));
		btn_restart.setText(getResources().getString(R.string.restart));
		btn_exit.setText(getResources().getString(R.string.exit));

		if (isSoundOn) {
			btn_sound.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_sound_on));
		} else {
			btn_sound.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_sound_off));
		}

		if (lang.equals("en")) {
			btn_lang.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_lang_en));
		} else if (lang.equals("tr")) {
			btn_lang.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_lang_tr));
		}

		btn_profiler.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_profiler_on));
		btn_chat.setImageDrawable(getResources().getDrawable(
				R.drawable.ic_chat_on));
		// The ads icon shows "off" once removal has been bought; the iv_ads click handler then
		// opens no popup.
		if (isAdsPurchased)
			btn_ads.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_ads_off));
		else
			btn_ads.setImageDrawable(getResources().getDrawable(
					R.drawable.ic_ads_on));

		loadingStr = getResources().getString(R.string.loading);
		// Shown while consume requests run and dismissed in the consume callbacks; the language
		// toggle rebuilds it so its text follows the new language.
		dialogLoading = new WaitingDialog(this, loadingStr);

		purchaseHelper = new IabHelper(this,
				"YOUR_BASE64_ENCODED_PUBLIC_KEY");
		// Setup is asynchronous. Once it finishes, the inventory is queried whatever the result,
		// and mGotInventoryListener then consumes and credits any purchases still owned.
		purchaseHelper
				.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					// Called when IAB setup is complete; the inventory is queried whatever the result.
					public void onIabSetupFinished(IabResult result) {
						if (purchaseHelper != null) {
							try {
								purchaseHelper.queryInventoryAsync(mGotInventoryListener);
							} catch (IllegalStateException e) {
							}
						}
					}
				});

		// The ad SDK is initialised with the app id from resources; vungleListener receives its
		// callbacks for credits and icon updates.
		vunglePub.init(this, getResources().getString(
				R.string.vungle_appId));
		vunglePub.setEventListener(vungleListener);

		// Reads the flag that onCachedAdAvailable sets; that callback applies the same icon
		// changes when it arrives after this point.
		if (isCachedAdAvailable) {
			if (profilerCount <= 1)
				btn_profiler.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_profiler_alert));
			if (chatCount <= 10)
				btn_chat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_chat_alert));
		}
	}

	/**
	 * Single handler for every clickable view registered in onCreate, dispatched by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Exit confirmation: settings are saved before the activity finishes and the process
			// ends.
			case R.id.btn_yes:
				saveSettings();
				this.finish();
				System.exit(0);
				break;
			case R.id.btn_no:
				findViewById(R.id.screen_exit_popup).setVisibility(View.GONE);
				break;
			case R.id.btn_invitation_close:
				findViewById(R.id.invitation_popup).setVisibility(View.GONE);
				break;
			// Starts Game with the stored invitation id. willMusicStop stays true here, unlike the
			// play button, so the music is paused as this activity goes away.
			case R.id.btn_invitation_accept:
				saveSettings();

				Bundle bundle2 = new Bundle();
				bundle2.putString("invitationId", mIncomingInvitationId);

				Intent intent2 = new Intent();
				intent2.setClass(this, Game.class);
				intent2.putExtras(bundle2);
				this.startActivity(intent2);
				this.finish();
				break;
			// The avatar opens the achievements screen only when signed in; its result is ignored
			// through RC_ACHIEVEMENTS.
			case R.id.iv_profile_image:
				if (isSignedIn())
					startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()),RC_ACHIEVEMENTS);
				break;
			// Closing the popup clears both purchase selectors so a later ad or purchase callback
			// cannot credit the abandoned choice.
			case R.id.btn_purchase_close:
				purchasingItem = -1;
				purchasingSubItem = -1;
				findViewById(R.id.screen_purchase_popup).setVisibility(View.GONE);
				break;
			// The popup is hidden as soon as the billing flow is launched; the credit arrives
			// later through mPurchaseFinishedListener and mConsumeFinishedListener.
			case R.id.btn_purchase_accept1:
				purchasingSubItem = 1;
				purchaseItem();
				findViewById(R.id.screen_purchase_popup).setVisibility(View.GONE);
				break;
			case R.id.btn_purchase_accept2:
				purchasingSubItem = 2;
				purchaseItem();
				findViewById(R.id.screen_purchase_popup).setVisibility(View.GONE);
				break;
			case R.id.btn_purchase_accept3:
				// free option: watch a video ad
				purchasingSubItem = 3;
				// The popup stays open here; onAdStart hides it, and onVideoView grants the credit
				// only for a completed view while purchasingSubItem is still 3.
				final AdConfig overrideConfig = new AdConfig();
				overrideConfig.setSoundEnabled(isSoundOn);
				overrideConfig.setBackButtonImmediatelyEnabled(false);
				vunglePub.playAd(overrideConfig);
				break;
			case R.id.btn_play:
				// Starts Game with a null invitation id; willMusicStop is cleared so the menu
				// music keeps playing into the game.
				saveSettings();

				willMusicStop = false;
				Bundle bundle = new Bundle();
				bundle.putString("invitationId", null);

				Intent intent = new Intent();
				intent.setClass(this, Game.class);
				intent.putExtras(bundle);
				this.startActivity(intent);
				this.finish();
				break;
			case R.id.iv_profiler:
				// Profiler popup. The free option appears only when an ad is cached and the count
				// is at most 1: with a count of 1 it is shown, with 2 it is hidden.
				purchasingItem = 0;
				tv_purchase_details.setText(getResources().getString(R.string.profiler_desc));
				tv_purchase_sub_details.setText(getResources().getString(R.string.current_profilers) + " " + Integer.toString(profilerCount));
				tv_purchase_sub_details.setVisibility(View.VISIBLE);
				btn_purchase_accept1.setText(getResources().getString(R.string.purchase_profile_10));
				btn_purchase_accept1.setVisibility(View.VISIBLE);
				btn_purchase_accept2.setText(getResources().getString(R.string.purchase_profile_50));
				btn_purchase_accept2.setVisibility(View.VISIBLE);
				if (isCachedAdAvailable && profilerCount <= 1) {
					btn_purchase_accept3.setText(getResources().getString(R.string.purchase_profile_free));
					btn_purchase_accept3.setVisibility(View.VISIBLE);
				} else {
					btn_purchase_accept3.setVisibility(View.GONE);
				}
				findViewById(R.id.screen_purchase_popup).setVisibility(View.VISIBLE);
				break;
			case R.id.iv_chat:
				// Chat popup, built like the profiler one but with a threshold of 10 messages:
				// with 10 left the free option is offered, with 11 it is not.
				purchasingItem = 1;
				tv_purchase_details.setText(getResources().getString(R.string.chat_desc));
				tv_purchase_sub_details.setText(getResources().getString(R.string.current_messages) + " " + Integer.toString(chatCount));
				tv_purchase_sub_details.setVisibility(View.VISIBLE);
				btn_purchase_accept1.setText(getResources().getString(R.string.purchase_chat_50));
				btn_purchase_accept1.setVisibility(View.VISIBLE);
				btn_purchase_accept2.setText(getResources().getString(R.string.purchase_chat_100));
				btn_purchase_accept2.setVisibility(View.VISIBLE);
				if (isCachedAdAvailable && chatCount <= 10) {
					btn_purchase_accept3.setText(getResources().getString(R.string.purchase_chat_free));
					btn_purchase_accept3.setVisibility(View.VISIBLE);
				} else {
					btn_purchase_accept3.setVisibility(View.GONE);
				}
				findViewById(R.id.screen_purchase_popup).setVisibility(View.VISIBLE);
				break;
			case R.id.iv_ads:
				// Do NOT put free option here!
				if (!isAdsPurchased) {
					// Ad removal has a single paid option. Button 1 is INVISIBLE, not GONE, so the
					// layout keeps its space, and button 2 ("buy") sets purchasingSubItem 2, which
					// purchaseItem ignores for item 2.
					purchasingItem = 2;
					tv_purchase_details.setText(getResources().getString(R.string.ads_desc));
					tv_purchase_sub_details.setVisibility(View.GONE);
					btn_purchase_accept1.setVisibility(View.INVISIBLE);
					btn_purchase_accept2.setText(getResources().getString(R.string.buy));
					btn_purchase_accept2.setVisibility(View.VISIBLE);
					btn_purchase_accept3.setVisibility(View.GONE);
					findViewById(R.id.screen_purchase_popup).setVisibility(View.VISIBLE);
				}
				break;
			case R.id.iv_sound:
				// Sound state changes only in memory here; saveSettings stores it when the player
				// leaves through play, credits, exit or accept.
				if (isSoundOn) {
					btn_sound.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_off));
					isSoundOn = false;
					MusicManager.pause();
				} else {
					btn_sound.setImageDrawable(getResources().getDrawable(R.drawable.ic_sound_on));
					isSoundOn = true;
					MusicManager.start(getApplicationContext(), 0);
				}
				break;
			case R.id.iv_lang:
				// Switches the resource locale and relabels only the visible menu and exit-popup
				// texts; the new language is stored only by saveSettings.
				if (lang.equals("en")) {
					lang = "tr";
					Locale locale = new Locale("tr");
					Locale.setDefault(locale);
					Configuration mConfig = new Configuration();
					mConfig.locale = locale;
					getBaseContext()
							.getResources()
							.updateConfiguration(
									mConfig,
									getBaseContext().getResources()
											.getDisplayMetrics());
					btn_lang.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_lang_tr));
				} else {
					lang = "en";
					Locale locale = new Locale("en");
					Locale.setDefault(locale);
					Configuration mConfig = new Configuration();
					mConfig.locale = locale;
					getBaseContext()
							.getResources()
							.updateConfiguration(
									mConfig,
									getBaseContext().getResources()
											.getDisplayMetrics());
					btn_lang.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_lang_en));
				}
				tv_popup_details.setText(getResources().getString(R.string.game_exit_info));
				btn_play.setText(getResources().getString(R.string.play));
				btn_yes.setText(getResources().getString(R.string.yes));
				btn_no.setText(getResources().getString(R.string.no));

				dialogLoading = new WaitingDialog(this, getResources().getString(R.string.loading));
				break;
			case R.id.iv_credits:
				// About is opened on top of this activity, which is not finished; music continues
				// because willMusicStop is cleared.
				saveSettings();

				willMusicStop = false;

				Intent i = new Intent(this, About.class);
				this.startActivity(i);
				break;
			case R.id.btn_restart:
				// Relaunches the app through the package's launch intent and finishes this
				// instance.
				Intent intentRestart = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());
				startActivity(intentRestart);
				finish();
				break;
			case R.id.btn_exit:
				// Ends the process without calling saveSettings, so unsaved sound and language
				// changes are lost.
				this.finish();
				System.exit(0);
				break;
			default:
				break;
		}
	}

	/**
	 * The alert popup is shown and the spinner stopped; readySignalFromGoogle stays false, so
	 * endSplash never reveals the menu on this path.
	 */
	@Override
	public void onSignInFailed() {
		giveAlert();
	}

	@Override
	public void onSignInSucceeded() {
		// The invitation listener is registered on every successful sign-in. If the profile was
		// already fully restored from the cache, only a pending invitation is checked; otherwise
		// backgroundTasks fetches the profile and calls checkInvitation when it finishes.
		Games.Invitations.registerInvitationListener(getApiClient(), this);
		if (mustHideSplash
				&& (profile_name != null)
				&& (profile_image != null)
				&& (profile_image_url != null)
				&& (notLoadedFromLocal == false)) {
			checkInvitation();
		} else {
			new backgroundTasks().execute();
		}
	}

	/**
	 * When the base activity holds an invitation id, settings are saved and Game is started with
	 * that id; otherwise nothing happens and the menu stays.
	 */
	public void checkInvitation() {
		if (getInvitationId() != null) {
			// Cancelling the timer keeps its onFinish from calling endSplash on a finishing
			// activity.
			if (splashTimer != null)
				splashTimer.cancel();

			saveSettings();

			Bundle bundle = new Bundle();
			bundle.putString("invitationId", getInvitationId());

			Intent intent = new Intent();
			intent.setClass(this, Game.class);
			intent.putExtras(bundle);
			this.startActivity(intent);
			finish();
		}
	}

	/**
	 * Called by the splash timer and after the profile loads; only the second caller passes the
	 * check. Example: if the profile is ready at 1.2 s, the menu appears at 3 s when the timer
	 * finishes.
	 */
	private void endSplash() {
		if (readySignalFromGoogle && readySignalFromSplash) {
			switchToScreen(R.id.screen_mainmenu);
			if (isSoundOn)
				MusicManager.start(getApplicationContext(), 0);

			iv_loading_bar.clearAnimation();
		}
	}

	/**
	 * Shows the chosen screen, hides every other entry in SCREENS, and records the choice for
	 * onKeyDown.
	 */
	private void switchToScreen(int screenId) {
		for (int id : SCREENS) {
			findViewById(id).setVisibility(screenId == id ? View.VISIBLE : View.GONE);
		}
		mCurScreen = screenId;
	}

	public void giveAlert() {
		findViewById(R.id.screen_signin_alert_popup).setVisibility(View.VISIBLE);
		iv_loading_bar.clearAnimation();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. On the splash it does nothing, an open purchase popup is closed
		// and its selection cleared, and otherwise the exit popup is toggled; only other keys
		// reach super.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// back is swallowed on the splash screen
			if (mCurScreen != R.id.screen_splash) {
				if (findViewById(R.id.screen_purchase_popup).getVisibility() == View.VISIBLE) {
					purchasingItem = -1;
					purchasingSubItem = -1;
					findViewById(R.id.screen_purchase_popup).setVisibility(View.GONE);
				} else {
					if (findViewById(R.id.screen_exit_popup).getVisibility() == View.VISIBLE) {
						findViewById(R.id.screen_exit_popup).setVisibility(View.GONE);
					} else {
						findViewById(R.id.screen_exit_popup).setVisibility(View.VISIBLE);
					}
				}
			}
			handled = true;
		}
		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Persists sound and language, then reapplies the locale so the next activity opened from here
	 * starts in the chosen language.
	 */
	private void saveSettings() {
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("sound", isSoundOn);
		editor.putString("lang", lang);
		editor.commit();

		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration mConfig = new Configuration();
		mConfig.locale = locale;
		getBaseContext()
				.getResources()
				.updateConfiguration(mConfig,
						getBaseContext().getResources().getDisplayMetrics());
	}

	/**
	 * Adds the pack size to the matching counter and persists it; item 2 ignores the sub item.
	 * Example: profilerCount 1 with item 0 and sub item 2 becomes 51. isAlert is false for silent
	 * restores from the inventory query.
	 */
	private void OnCompletedPurchase(int purchasedItem, int purchasedSubItem,
			boolean isAlert) {
		if (purchasedItem == 0) {
			if (purchasedSubItem == 1) {
				profilerCount += 10;
			} else if (purchasedSubItem == 2) {
				profilerCount += 50;
			}

			SharedPreferences settings = getSharedPreferences(
					"settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("profilerCount", profilerCount);
			editor.commit();

			if (isAlert)
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.purchase_completed_profiler), Toast.LENGTH_SHORT).show();
		} else if (purchasedItem == 1) {
			if (purchasedSubItem == 1) {
				chatCount += 50;
			} else if (purchasedSubItem == 2) {
				chatCount += 100;
			}

			SharedPreferences settings = getSharedPreferences(
					"settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("chatCount", chatCount);
			editor.commit();

			if (isAlert)
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.purchase_completed_chat), Toast.LENGTH_SHORT).show();
		} else if (purchasedItem == 2) {
			isAdsPurchased = true;
			btn_ads.setImageDrawable(getResources().getDrawable(R.drawable.ic_ads_off));

			SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("adsPurchased", true);
			editor.commit();

			if (isAlert)
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.purchase_completed_ads), Toast.LENGTH_SHORT).show();
		}
		// Clears the selection after every call, including when no branch matched.
		purchasingItem = -1;
		purchasingSubItem = -1;
	}

	/**
	 * Maps the selected item and sub item to a SKU and launches billing; any other pair launches
	 * nothing. An IllegalStateException from the helper clears the selection and shows the failure
	 * toast.
	 */
	private void purchaseItem() {
		try {
			if (purchasingItem == 0) {
				if (purchasingSubItem == 1) {
					purchaseHelper.launchPurchaseFlow(this, SKU_PROFILER1, RC_PURCHASE, mPurchaseFinishedListener, "");
				} else if (purchasingSubItem == 2) {
					purchaseHelper.launchPurchaseFlow(this, SKU_PROFILER2, RC_PURCHASE, mPurchaseFinishedListener, "");
				}
			} else if (purchasingItem == 1) {
				if (purchasingSubItem == 1) {
					purchaseHelper.launchPurchaseFlow(this, SKU_CHAT1, RC_PURCHASE, mPurchaseFinishedListener, "");
				} else if (purchasingSubItem == 2) {
					purchaseHelper.launchPurchaseFlow(this, SKU_CHAT2, RC_PURCHASE, mPurchaseFinishedListener, "");
				}
			} else if (purchasingItem == 2) {
				purchaseHelper.launchPurchaseFlow(this, SKU_ADS, RC_PURCHASE, mPurchaseFinishedListener, "");
			}
		} catch (IllegalStateException e) {
			purchasingItem = -1;
			purchasingSubItem = -1;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Achievement results need no handling. Other results go to purchaseHelper first and reach
		// super only when the helper does not claim them.
		if (requestCode == RC_ACHIEVEMENTS) {
			// nothing to handle when returning from the achievements screen
		} else if (purchaseHelper != null) {
			if (!purchaseHelper.handleActivityResult(requestCode, resultCode,
					data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onResume() {
		// Music resumes if it was paused while sound is on, and willMusicStop is reset so leaving
		// by any route other than play or credits pauses it.
		super.onResume();

		if (isSoundOn && MusicManager.isMusicPaused) {
			MusicManager.start(getApplicationContext(), 0);
		}
		willMusicStop = true;

		// Only the three listed Play services states get the platform error dialog; any other code
		// is left alone.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode == ConnectionResult.SERVICE_MISSING
				|| resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| resultCode == ConnectionResult.SERVICE_DISABLED) {
			Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(
					resultCode, this, 1);
			if (errDialog != null) {
				errDialog.show();
			}
		}

		vunglePub.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// "pause" currently playing
		// music track
		if (isSoundOn && willMusicStop) {
			MusicManager.pause();
		}
		vunglePub.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Disconnects the Google client each time the activity stops; onPause has already paused
		// the music in the same case.
		disconnectFromGoogleExplicitly();
		if (isSoundOn && willMusicStop) {
			MusicManager.pause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is released only when no other activity took over the music. The avatar
		// bitmap is recycled and the view tree unbound so its drawables can be freed.
		if (willMusicStop) {
			MusicManager.pause();
			MusicManager.release();
		}
		if (profile_image != null && !profile_image.isRecycled()) {
			profile_image.recycle();
		}
		unbindDrawables(findViewById(R.id.RootView));
		System.gc();
	}

	/**
	 * Walks the view tree depth-first, detaching background callbacks and then removing children.
	 * Some ViewGroups, such as AdapterView, reject removeAllViews with
	 * UnsupportedOperationException, which is ignored.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			try {
				((ViewGroup) view).removeAllViews();
			} catch (UnsupportedOperationException e) {
			}

		}
	}

	/**
	 * Shows the invitation popup with the inviter's name and keeps the id for
	 * btn_invitation_accept.
	 */
	@Override
	public void onInvitationReceived(Invitation invt) {
		String invitation_details = invt.getInviter().getDisplayName() + " " + getResources().getString(R.string.Message_Invited);
		tv_invitation_details.setText(invitation_details);
		findViewById(R.id.invitation_popup).setVisibility(View.VISIBLE);
		mIncomingInvitationId = invt.getInvitationId();
	}

	@Override
	public void onInvitationRemoved(String invitationId) {
	}

	/**
	 * Fetches the Google+ profile on a worker thread into the activity's fields, then updates
	 * views, preferences and the splash state in onPostExecute on the UI thread.
	 */
	public class backgroundTasks extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Void doInBackground(Void... params) {
			// No person (profile unavailable) skips straight to the cached-file fallback below.
			if (Plus.PeopleApi.getCurrentPerson(getApiClient()) != null) {
				Person curPersonInfo = Plus.PeopleApi.getCurrentPerson(getApiClient());
				profile_name = curPersonInfo.getDisplayName();
				int gender = curPersonInfo.getGender();
				if (gender == Person.Gender.MALE) {
					profile_gender = 1;
				} else if (gender == Person.Gender.FEMALE) {
					profile_gender = 2;
				} else {
					profile_gender = 3;
				}

				if (curPersonInfo.hasImage() && curPersonInfo.getImage().hasUrl()) {
					String profile_image_url_local = curPersonInfo.getImage().getUrl();
					if (profile_image_url_local != null) {
						// The placeholder drawables' pixel widths set the requested avatar sizes,
						// less a 1 dp border rounded to pixels. Example: at density 2.0 the border
						// is (int) 2.5 = 2 px, so a 120 px placeholder requests sz=118.
						BitmapDrawable sampleBd = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_profile_empty_large);
						int sampleWidth = sampleBd.getBitmap().getWidth();
						BitmapDrawable sampleBdSmall = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_profile_empty_small);
						int sampleWidthSmall = sampleBdSmall.getBitmap().getWidth();

						final float scale = getResources().getDisplayMetrics().density;
						int borderSizeFromDip = (int) (1 * scale + 0.5f);
						// strip the size parameter and request images sized to the placeholders
						profile_image_url_local = profile_image_url_local.substring(0, profile_image_url_local.indexOf("?sz="));
						profile_image_url = profile_image_url_local;
						String profile_image_small_url = profile_image_url_local + "?sz=" + Integer.toString(sampleWidthSmall - borderSizeFromDip);
						profile_image_url_local = profile_image_url_local + "?sz=" + Integer.toString(sampleWidth - borderSizeFromDip);
						InputStream input = null;
						InputStream input2 = null;
						Bitmap profile_image_original = null;
						Bitmap profile_image_small = null;
						CircularBitmapGenerator cbg = new CircularBitmapGenerator();

						// The large avatar is decoded, made circular with the border, and kept in
						// profile_image for display; the original is recycled and the result is
						// saved as a PNG to the private file "profile_image".
						try {
							input = new URL(profile_image_url_local).openStream();
							try {
								profile_image_original = BitmapFactory.decodeStream(input);
								if (profile_image_original != null) {
									profile_image = cbg.getCircularBitmapWithBorder(profile_image_original, borderSizeFromDip);
									profile_image_original.recycle();
									profile_image_original = null;
									if (profile_image != null) {
										FileOutputStream fos;
										try {
											fos = openFileOutput("profile_image", Context.MODE_PRIVATE);
											profile_image.compress(Bitmap.CompressFormat.PNG, 100, fos);
											fos.close();
										} catch (FileNotFoundException e2) {
										} catch (IOException e2) {
										}
									}
								}
							} finally {
								input.close();
							}
						} catch (MalformedURLException e) {
						} catch (IOException e) {
						}

						// The small avatar is only written to "profile_image_small" and then
						// recycled; onCreate reads it back to check that the cache is complete.
						try {
							input2 = new URL(profile_image_small_url).openStream();
							try {
								profile_image_original = BitmapFactory.decodeStream(input2);
								if (profile_image_original != null) {
									profile_image_small = cbg.getCircularBitmapWithBorder(profile_image_original, borderSizeFromDip);
									profile_image_original.recycle();
									profile_image_original = null;
									if (profile_image_small != null) {
										FileOutputStream fos;
										try {
											fos = openFileOutput("profile_image_small", Context.MODE_PRIVATE);
											profile_image_small.compress(Bitmap.CompressFormat.PNG, 100, fos);
											fos.close();
										} catch (FileNotFoundException e2) {
										} catch (IOException e2) {
										}

										profile_image_small.recycle();
										profile_image_small = null;
									}
								}
							} finally {
								input2.close();
							}
						} catch (MalformedURLException e2) {
						} catch (IOException e2) {
						}
					}

				}
			}

			// If the download failed or no person was returned, the avatar from the last saved
			// file is used instead.
			if (profile_image == null) {
				try {
					FileInputStream fis = openFileInput("profile_image");
					profile_image = BitmapFactory.decodeStream(fis);
					fis.close();
				} catch (FileNotFoundException e3) {
				} catch (IOException e3) {
				}
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A fetched name and URL are shown and cached. Otherwise the previously cached values
			// are reloaded, and the name is shown only when both exist.
			if (profile_name != null && profile_image_url != null) {
				tv_profile_name.setText(profile_name);

				SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("profile_name", profile_name);
				editor.putInt("profile_gender", profile_gender);
				editor.putString("profile_image_url", profile_image_url);
				editor.commit();

			} else {
				SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
				profile_name = settings.getString("profile_name", null);
				profile_gender = settings.getInt("profile_gender", 3);
				profile_image_url = settings.getString("profile_image_url", null);

				if (profile_name != null && profile_image_url != null) {
					tv_profile_name.setText(profile_name);
				}
			}
			if (profile_image != null) {
				iv_profile_image.setImageBitmap(profile_image);
			}

			// Marks the Google half of the splash as ready and then looks for a pending
			// invitation, which may leave for Game at once.
			readySignalFromGoogle = true;
			endSplash();

			checkInvitation();
		}
	}
	
	/**
	 * Created in onCreate; the listeners below route consume results back into
	 * OnCompletedPurchase.
	 */
	IabHelper purchaseHelper;
	
	// Consumes purchases still owned from earlier sessions and credits them silently
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// A failed query is ignored. For each owned SKU a consume request is sent and the loading
		// dialog shown; mConsumeNoAlertFinishedListener credits it without a toast.
		public void onQueryInventoryFinished(IabResult result,
				Inventory inv) {
			if (result.isFailure()) {
			} else {
				if (inv.hasPurchase(SKU_PROFILER1)) {
					purchaseHelper
							.consumeAsync(inv.getPurchase(SKU_PROFILER1),
									mConsumeNoAlertFinishedListener);
					dialogLoading.show();
				}
				if (inv.hasPurchase(SKU_PROFILER2)) {
					purchaseHelper
							.consumeAsync(inv.getPurchase(SKU_PROFILER2),
									mConsumeNoAlertFinishedListener);
					dialogLoading.show();
				}
				if (inv.hasPurchase(SKU_CHAT1)) {
					purchaseHelper.consumeAsync(inv.getPurchase(SKU_CHAT1),
							mConsumeNoAlertFinishedListener);
					dialogLoading.show();
				}
				if (inv.hasPurchase(SKU_CHAT2)) {
					purchaseHelper.consumeAsync(inv.getPurchase(SKU_CHAT2),
							mConsumeNoAlertFinishedListener);
					dialogLoading.show();
				}
				if (inv.hasPurchase(SKU_ADS)) {
					purchaseHelper.consumeAsync(inv.getPurchase(SKU_ADS),
							mConsumeNoAlertFinishedListener);
					dialogLoading.show();
				}
			}
		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeNoAlertFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Dismisses the loading dialog, then on success credits the consumed SKU silently; a
		// failed consume credits nothing and shows no message.
		public void onConsumeFinished(Purchase info, IabResult result) {
			if (dialogLoading != null) {
				dialogLoading.dismiss();
			}
			if (result.isFailure()) {
			} else {
				if (info.getSku().equals(SKU_PROFILER1)) {
					OnCompletedPurchase(0, 1, false);
				} else if (info.getSku().equals(SKU_PROFILER2)) {
					OnCompletedPurchase(0, 2, false);
				} else if (info.getSku().equals(SKU_CHAT1)) {
					OnCompletedPurchase(1, 1, false);
				} else if (info.getSku().equals(SKU_CHAT2)) {
					OnCompletedPurchase(1, 2, false);
				} else if (info.getSku().equals(SKU_ADS)) {
					OnCompletedPurchase(2, -1, false);
				}
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failed purchase only shows a toast. A successful one is consumed first, and the credit
		// is given in mConsumeFinishedListener once consumption succeeds.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
				return;
			}

			// Consume the purchase; the content is given once consumption completes.
			if (purchase.getSku().equals(SKU_PROFILER1)) {
				purchaseHelper.consumeAsync(purchase, mConsumeFinishedListener);
				dialogLoading.show();
			}

			if (purchase.getSku().equals(SKU_PROFILER2)) {
				purchaseHelper.consumeAsync(purchase, mConsumeFinishedListener);
				dialogLoading.show();
			}

			if (purchase.getSku().equals(SKU_CHAT1)) {
				purchaseHelper.consumeAsync(purchase, mConsumeFinishedListener);
				dialogLoading.show();
			}

			if (purchase.getSku().equals(SKU_CHAT2)) {
				purchaseHelper.consumeAsync(purchase, mConsumeFinishedListener);
				dialogLoading.show();
			}

			if (purchase.getSku().equals(SKU_ADS)) {
				purchaseHelper.consumeAsync(purchase, mConsumeFinishedListener);
				dialogLoading.show();
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// On success the SKU is mapped to its item and pack, then credited with a confirmation
		// toast; ads use sub item -1 because OnCompletedPurchase ignores it for item 2.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (dialogLoading != null) {
				dialogLoading.dismiss();
			}
			if (result.isFailure()) {
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
			} else {
				if (purchase.getSku().equals(SKU_PROFILER1)) {
					OnCompletedPurchase(0, 1, true);
				} else if (purchase.getSku().equals(SKU_PROFILER2)) {
					OnCompletedPurchase(0, 2, true);
				} else if (purchase.getSku().equals(SKU_CHAT1)) {
					OnCompletedPurchase(1, 1, true);
				} else if (purchase.getSku().equals(SKU_CHAT2)) {
					OnCompletedPurchase(1, 2, true);
				} else if (purchase.getSku().equals(SKU_ADS)) {
					OnCompletedPurchase(2, -1, true);
				}
			}
		}
	};

	/**
	 * Ad SDK callbacks; view changes are posted with runOnUiThread, while counters and preferences
	 * are updated directly in the callback.
	 */
	private final EventListener vungleListener = new EventListener() {

		@Override
		public void onVideoView(boolean isCompletedView,
				int watchedMillis, int videoDurationMillis) {
			// Only a completed view while the free option is pending pays out: one profiler, or
			// ten chat messages. Example: chatCount 10 becomes 20, which is above the threshold,
			// so the icon returns to normal and the free option is no longer offered.
			if (isCompletedView && purchasingSubItem == 3) {
				purchasingSubItem = -1;
				if (purchasingItem == 0) {
					profilerCount++;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							btn_profiler.setImageDrawable(getResources().getDrawable(R.drawable.ic_profiler_on));
						}
					});

					SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("profilerCount", profilerCount);
					editor.commit();
				} else if (purchasingItem == 1) {
					chatCount+=10;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							btn_chat.setImageDrawable(getResources().getDrawable(R.drawable.ic_chat_on));
						}
					});

					SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("chatCount", chatCount);
					editor.commit();
				}
				
				purchasingItem = -1;
			}			
		}

		@Override
		public void onAdStart() {		
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Hides the purchase popup once the free video actually starts, leaving it
					// open for paid flows.
					if (findViewById(R.id.screen_purchase_popup).getVisibility() == View.VISIBLE && purchasingSubItem == 3) {
						findViewById(R.id.screen_purchase_popup).setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onAdEnd(boolean wasCallToActionClicked) {
		}

		@Override
		public void onCachedAdAvailable() {
			// Records that an ad is ready, then switches to alert icons for counters at or below
			// their thresholds, where the free option will be offered.
			isCachedAdAvailable = true;

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (profilerCount <= 1)
						btn_profiler.setImageDrawable(getResources().getDrawable(R.drawable.ic_profiler_alert));
					if (chatCount <= 10)
						btn_chat.setImageDrawable(getResources().getDrawable(R.drawable.ic_chat_alert));
				}
			});
		}

		@Override
		public void onAdUnavailable(String reason) {
		}
		
	};
}
