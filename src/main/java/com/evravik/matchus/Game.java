/*
 * Runs a two-player quiz over real-time multiplayer rooms: players sign in, then start quick play
 * (matched by the genders they choose), invite a friend or accept an invitation, and both devices
 * answer the same questions, scoring a point whenever the two answers match. Room callbacks move
 * the player from the selection screen to the waiting screen. onPeersConnected then sends a
 * profile message, and the partner's profile message starts backgroundTasks, which loads the
 * partner's photo and then calls startGame. Gameplay state sits in fields shared by the click
 * handlers, the room callbacks and onRealTimeMessageReceived, which dispatches the partner's
 * messages on a type character. In-app purchases top up chat and profile-reveal counters kept in
 * the "settings" preferences, and one ad may play when the activity opens.
 */
package com.evravik.matchus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.google.example.games.basegameutils.GameHelper;
import com.evravik.matchus.gameutil.CircularBitmapGenerator;
import com.evravik.matchus.gameutil.MessageGenerator;
import com.evravik.matchus.gameutil.MusicManager;
import com.evravik.matchus.gameutil.QuestionManager;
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
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Game extends BaseGameActivity implements View.OnClickListener,
		RoomUpdateListener, RealTimeMessageReceivedListener,
		RoomStatusUpdateListener, OnInvitationReceivedListener {

	final static String TAG = "Game Activity";

	// Request codes used to invoke various activities for results.
	final static int RC_SELECT_PLAYERS = 10000;
	final static int RC_INVITATION_INBOX = 10001;
	final static int RC_WAITING_ROOM = 10002;
	/**
	 * Each request code must differ from the others so onActivityResult can route results.
	 * RC_PURCHASE has no branch of its own there and reaches purchaseHelper through the final
	 * fallback.
	 */
	final static int RC_PURCHASE = 10003;
	final static int RC_ACHIEVEMENTS = 10004;

	// All screens of the game layout; only one of them is visible at a time.
	final static int[] SCREENS = { R.id.screen_game_selection, R.id.screen_game, R.id.screen_chat,
			R.id.screen_level_result, R.id.screen_waiting };

	// Room ID where the currently active game is taking place; null if we're
	// not playing.
	private String mRoomId = null;

	// Did we get an invitation to play a game? If so, this is the ID of the
	// invitation.
	private String mIncomingInvitationId = null;

	// At least 2 players required for our game
	final static int MIN_PLAYERS = 2;

	// Set when the room got connected, so a later waiting room result is ignored.
	private boolean mWaitRoomDismissedFromCode = false;

	// Participants of the current room and my own participant ID.
	private ArrayList<Participant> mParticipants = null;
	private String mMyId = null;

	/**
	 * Profile reveals still available. It is loaded from preferences in onCreate (default 1), one
	 * is spent each time a partner profile is shown, and the two profiler packs add 10 or 50.
	 */
	private int profilerCount = 1;
	/**
	 * Chat messages the player may still send. The default is 10, each sent message takes one, and
	 * a pack adds 50 or 100. It is written to preferences in resetVars, onDestroy and after a
	 * purchase. At zero, pressing send opens the purchase popup instead of sending.
	 */
	private int chatCount = 10;
	
	// for purchase
	IabHelper purchaseHelper;

	//Constant strings for purchase.
	private final String SKU_PROFILER1 = "profiler1";
	/**
	 * Product ids of the four consumable packs. The consume listeners map them to
	 * OnCompletedPurchase(item, subItem): profiler1 → (0,1), profiler2 → (0,2), chat1 → (1,1) and
	 * chat2 → (1,2).
	 */
	private final String SKU_PROFILER2 = "profiler2",
	SKU_CHAT1="chat1", SKU_CHAT2="chat2";

	/**
	 * A single ad SDK instance. onResume and onPause forward lifecycle events to it, and onCreate
	 * may play one ad through it.
	 */
	final VunglePub vunglePub = VunglePub.getInstance();
	
	// Used to check for finished purchased
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener;

	// Listener that's called when we finish consuming
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener,
										mConsumeNoAlertFinishedListener;

	/**
	 * Builds everything in one pass. The billing listeners come first because the setup and
	 * inventory code further down references them. Then come the language and saved settings, the
	 * game client configuration ahead of super.onCreate, view lookup, gender presets, dialogs and
	 * billing setup, and finally the first screen and an optional ad.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Handles a finished purchase flow by consuming the bought pack right away. The player is
		// credited only later, when consumption succeeds in mConsumeFinishedListener. A failed
		// purchase shows a toast and credits nothing.
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				
				if (result.isFailure()) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
					return;
				} 
				
				if (info.getSku().equals(SKU_PROFILER1)) {
					//Consume requested item. Consume prevents to buy same randomly if user not used this item yet
					purchaseHelper.consumeAsync(info, mConsumeFinishedListener);
					// This loading dialog stays up until a consume listener dismisses it, whether
					// the consume succeeds or fails.
					dialogLoading.show();
				}
				if (info.getSku().equals(SKU_PROFILER2)) {
					//Consume requested item. Consume prevents to buy same randomly if user not used this item yet
					purchaseHelper.consumeAsync(info, mConsumeFinishedListener);
					dialogLoading.show();
				}
				if (info.getSku().equals(SKU_CHAT1)) {
					//Consume requested item. Consume prevents to buy same randomly if user not used this item yet
					purchaseHelper.consumeAsync(info, mConsumeFinishedListener);
					dialogLoading.show();
				}
				if (info.getSku().equals(SKU_CHAT2)) {
					//Consume requested item. Consume prevents to buy same randomly if user not used this item yet
					purchaseHelper.consumeAsync(info, mConsumeFinishedListener);
					dialogLoading.show();
				}
				
			}
		};
		
		// Called right after consume when user purchases
		mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			// Credits a consumed purchase and shows a toast. The loading dialog is dismissed
			// before the status check so that it also closes on failure.
			public void onConsumeFinished(Purchase info, IabResult result) {
				if (dialogLoading != null)
					dialogLoading.dismiss();
				
				if (result.isFailure()) {
					// Handle error
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
					return;
				} 
				
				if (info.getSku().equals(SKU_PROFILER1)) {
					OnCompletedPurchase(0,1,true);
				}
				else if (info.getSku().equals(SKU_PROFILER2)) {
					OnCompletedPurchase(0,2,true);
				}
				else if (info.getSku().equals(SKU_CHAT1)) {
					OnCompletedPurchase(1,1,true);
				}
				else if (info.getSku().equals(SKU_CHAT2)) {
					OnCompletedPurchase(1,2,true);
				}
			}
		};
		
		// Listener that's called when we finish querying the items and subscriptions we own
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			// Runs once after billing setup. Any pack still listed as owned has not been consumed
			// yet, so it is consumed now and credited without a toast through
			// mConsumeNoAlertFinishedListener. If the query fails, nothing is consumed.
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {

				if (result.isFailure()) {
					// nothing to consume when the query failed
				}
				else {

					if (inv.hasPurchase(SKU_PROFILER1)) {
						//Consume requested item. Consume prevents to buy same randomly if user not used this item yet
						purchaseHelper.consumeAsync(inv.getPurchase(SKU_PROFILER1), mConsumeNoAlertFinishedListener);
						dialogLoading.show();
					}
					
					if (inv.hasPurchase(SKU_PROFILER2)) {
						//Consume requested item. Consume prevents to buy same randomly if user not used this item yet
						purchaseHelper.consumeAsync(inv.getPurchase(SKU_PROFILER2), mConsumeNoAlertFinishedListener);
						dialogLoading.show();
					}
					
					if (inv.hasPurchase(SKU_CHAT1)) {
						//Consume requested item. Consume prevents to buy same randomly if user not used this item yet
						purchaseHelper.consumeAsync(inv.getPurchase(SKU_CHAT1), mConsumeNoAlertFinishedListener);
						dialogLoading.show();
					}
					
					if (inv.hasPurchase(SKU_CHAT2)) {
						//Consume requested item. Consume prevents to buy same randomly if user not used this item yet
						purchaseHelper.consumeAsync(inv.getPurchase(SKU_CHAT2), mConsumeNoAlertFinishedListener);
						dialogLoading.show();
					}

				}
			}
		};
		
		// Does the same crediting as mConsumeFinishedListener, but passes isAlert false and shows
		// no failure toast. It is used for packs recovered by the inventory query.
		mConsumeNoAlertFinishedListener = new IabHelper.OnConsumeFinishedListener() {

					public void onConsumeFinished(Purchase info, IabResult result) {
						
			    		if (dialogLoading != null)
			    			dialogLoading.dismiss();
						
						if (result.isFailure()) {
							// failures are ignored silently here
						} else {

					            	if (info.getSku().equals(SKU_PROFILER1)) {
							        	OnCompletedPurchase(0,1,false);
							        }
					            	else if (info.getSku().equals(SKU_PROFILER2)) {
							        	OnCompletedPurchase(0,2,false);
							        }
					            	else if (info.getSku().equals(SKU_CHAT1)) {
							        	OnCompletedPurchase(1,1,false);
							        }
					            	else if (info.getSku().equals(SKU_CHAT2)) {
							        	OnCompletedPurchase(1,2,false);
							        }
						}
					}
				};

		// get data from notification
		mNotificationInvitationId = getIntent().getExtras().getString("invitationId");
		
		// get language
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		// The saved language picks the default room variant: "en" gives criteria "1" and any other
		// language gives "2". startQuickPlay and updateRoom refine this later.
		lang = settings.getString("lang", "en");
		
		if (lang.equals("en")) {
			qpCriteria = "1";
		}
		else {
			qpCriteria = "2";
		}
	  	
	  	// Applies the saved language to this activity's resources, so strings loaded afterwards
	  	// come out in that language. onResume repeats the same steps.
	  	Locale mLocale = new Locale(lang);
	  	Locale.setDefault(mLocale);
	  	
	  	Configuration mConfig = new Configuration();
	  	mConfig.locale = mLocale;
	  	
	  	getBaseContext().getResources().updateConfiguration(mConfig, getBaseContext().getResources().getDisplayMetrics());
	  	
	  	//get sound setting
	  	isSoundOn = settings.getBoolean("sound", true);

	  	//get number of profiler
	  	profilerCount = settings.getInt("profilerCount", 1);
	  	
	  	//get number of chatCount
	  	chatCount = settings.getInt("chatCount", 10);

	  	//get AdsPurchased setting
	  	isAdsPurchased = settings.getBoolean("adsPurchased", false);
		  	
	  	//get profile data from file
	  	currentProfileName = settings.getString("profile_name", null);
	  	currentProfileImageUrl = settings.getString("profile_image_url", null);
	  	// Gender codes: 1 and 2 are the two choices and 3 means not chosen. Quick play refuses to
	  	// start while either the own or the partner gender is still 3.
	  	this.curPlayerGender = settings.getInt("profile_gender", 3);
	  	
	  	// Both cached profile bitmaps are optional. If a file is missing, the exception is
	  	// swallowed and the field stays null, so the placeholder images remain. If the large image
	  	// is missing, the small one is not read either.
	  	try {
			//Read profile image from internal storage
			FileInputStream fis = this.openFileInput("profile_image");
			currentProfileImageLarge = BitmapFactory.decodeStream(fis);
			fis.close();
			fis = this.openFileInput("profile_image_small");
			currentProfileImageSmall = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch(FileNotFoundException ex) {

		} catch(IOException ex) {

		}

	    // Request the games and plus clients.
	    setRequestedClients(GameHelper.CLIENT_GAMES | GameHelper.CLIENT_PLUS);

	    // Create the client
	    GameHelper helper = getGameHelper();
	    
	    // The Plus profile scope and the requested client types are configured before
	    // super.onCreate below, so this configuration is in place before the base activity's
	    // onCreate runs.
	    GoogleApiClient.Builder builder = helper.createApiClientBuilder();
	    
	    builder.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_PROFILE);

		super.onCreate(savedInstanceState);

        setContentView(R.layout.game);
        
        // Both fonts are loaded once from assets and then applied to each text view and button
        // found below.
        LatoRegular = Typeface.createFromAsset(getAssets(),"fonts/LatoRegular.ttf");
        LatoBold = Typeface.createFromAsset(getAssets(),"fonts/LatoBold.ttf");

        btn_quick_play = (Button) findViewById(R.id.btn_quick_play);
        btn_quick_play.setOnClickListener(this);
        btn_quick_play.setTypeface(LatoBold);
        btn_invite_friends = (Button) findViewById(R.id.btn_invite_friends);
        btn_invite_friends.setOnClickListener(this);
        btn_invite_friends.setTypeface(LatoBold);
        btn_invitations = (Button) findViewById(R.id.btn_invitations);
        btn_invitations.setOnClickListener(this);
        btn_invitations.setTypeface(LatoBold);
        btn_invitation_accept = (Button) findViewById(R.id.btn_invitation_accept);
        btn_invitation_accept.setOnClickListener(this);
        btn_invitation_accept.setTypeface(LatoBold);
        btn_invitation_close = (Button) findViewById(R.id.btn_invitation_close);
        btn_invitation_close.setOnClickListener(this);
        btn_send_msg = (Button) findViewById(R.id.btn_send_msg);
        btn_send_msg.setOnClickListener(this);
        tv_invitation_details = (TextView) findViewById(R.id.tv_invitation_details);
        tv_invitation_details.setTypeface(LatoRegular);
        etv_send_msg = (EditText) findViewById(R.id.etv_send_msg);
        etv_send_msg.setTypeface(LatoRegular);
        lv_msg = (ListView) findViewById(R.id.lv_msg);
        btn_switch = (Button) findViewById(R.id.btn_switch);
        btn_switch.setOnClickListener(this);
        tv_partner_profile_status = (TextView) findViewById(R.id.tv_partner_profile_status);
        tv_partner_profile_status.setTypeface(LatoRegular);
        tv_current_profile_status = (TextView) findViewById(R.id.tv_current_profile_status);
        tv_current_profile_status.setTypeface(LatoRegular);
        tv_current_profile_name = (TextView) findViewById(R.id.tv_current_profile_name);
        tv_current_profile_name.setTypeface(LatoRegular);
        tv_partner_profile_name = (TextView) findViewById(R.id.tv_partner_profile_name);
        tv_partner_profile_name.setTypeface(LatoRegular);
        btn_answer1 = (Button) findViewById(R.id.btn_answer1);
        btn_answer1.setOnClickListener(this);
        btn_answer1.setTypeface(LatoRegular);
        btn_answer2 = (Button) findViewById(R.id.btn_answer2);
        btn_answer2.setOnClickListener(this);
        btn_answer2.setTypeface(LatoRegular);
        btn_answer3 = (Button) findViewById(R.id.btn_answer3);
        btn_answer3.setOnClickListener(this);
        btn_answer3.setTypeface(LatoRegular);
        btn_answer4 = (Button) findViewById(R.id.btn_answer4);
        btn_answer4.setOnClickListener(this);
        btn_answer4.setTypeface(LatoRegular);
        btn_result = (Button) findViewById(R.id.btn_result);
        btn_result.setOnClickListener(this);
        btn_result.setTypeface(LatoRegular);
        btn_yes = (Button) findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(this);
        btn_yes.setTypeface(LatoRegular);
        btn_no = (Button) findViewById(R.id.btn_no);
        btn_no.setOnClickListener(this);
        btn_no.setTypeface(LatoRegular);
        btn_leave = (Button) findViewById(R.id.btn_leave);
        btn_leave.setOnClickListener(this);
        btn_leave.setTypeface(LatoRegular);
        tv_result_level = (TextView) findViewById(R.id.tv_result_level);
        tv_result_level.setTypeface(LatoRegular);
        tv_chart_current = (TextView) findViewById(R.id.tv_chart_current);
        tv_chart_current.setTypeface(LatoRegular);
        tv_chart_total = (TextView) findViewById(R.id.tv_chart_total);
        tv_chart_total.setTypeface(LatoRegular);
        tv_result_text = (TextView) findViewById(R.id.tv_result_text);
        tv_result_text.setTypeface(LatoRegular);
        tv_popup_details = (TextView) findViewById(R.id.tv_popup_details);
        tv_popup_details.setTypeface(LatoRegular);
        tv_popup_details.setText(getResources().getString(R.string.game_leave_info));
        tv_leave_details = (TextView) findViewById(R.id.tv_leave_details);
        tv_leave_details.setTypeface(LatoRegular);
        tv_profile_name = (TextView) findViewById(R.id.tv_profile_name);
        tv_profile_name.setTypeface(LatoRegular);
        iv_profile_image = (ImageView) findViewById(R.id.iv_profile_image);
        iv_profile_image.setOnClickListener(this);
        tv_current_waiting_name = (TextView) findViewById(R.id.tv_current_waiting_name);
        tv_current_waiting_name.setTypeface(LatoRegular);
        tv_partner_waiting_name = (TextView) findViewById(R.id.tv_partner_waiting_name);
        tv_partner_waiting_name.setTypeface(LatoRegular);
        iv_loading_bar = (ImageView) findViewById(R.id.iv_loading_bar);
        iv_current_waiting_image = (ImageView) findViewById(R.id.iv_current_waiting_image);
        iv_partner_waiting_image = (ImageView) findViewById(R.id.iv_partner_waiting_image);
        iv_current_profile_image = (ImageView) findViewById(R.id.iv_current_profile_image);
        iv_partner_profile_image = (ImageView) findViewById(R.id.iv_partner_profile_image);
        progressbar_correct = (ProgressBar) findViewById(R.id.progressbar_correct);
        progressbar_fail = (ProgressBar) findViewById(R.id.progressbar_fail);
        chart_current = (PieGraph)findViewById(R.id.chart_current);
        chart_total = (PieGraph)findViewById(R.id.chart_total);
        
        tv_gender_desc_current = (TextView) findViewById(R.id.tv_gender_desc_current);
        tv_gender_desc_current.setTypeface(LatoRegular);
        tv_gender_desc_partner = (TextView) findViewById(R.id.tv_gender_desc_partner);
        tv_gender_desc_partner.setTypeface(LatoRegular);
        tv_const_male_current = (TextView) findViewById(R.id.tv_const_male_current);
        tv_const_male_current.setTypeface(LatoRegular);
        tv_const_female_current = (TextView) findViewById(R.id.tv_const_female_current);
        tv_const_female_current.setTypeface(LatoRegular);
        tv_const_male_partner = (TextView) findViewById(R.id.tv_const_male_partner);
        tv_const_male_partner.setTypeface(LatoRegular);
        tv_const_female_partner = (TextView) findViewById(R.id.tv_const_female_partner);
        tv_const_female_partner.setTypeface(LatoRegular);
        cb_male_current = (CheckBox)findViewById(R.id.cb_male_current);
        cb_male_current.setOnClickListener(this);
        cb_female_current = (CheckBox)findViewById(R.id.cb_female_current);
        cb_female_current.setOnClickListener(this);
        cb_male_partner = (CheckBox)findViewById(R.id.cb_male_partner);
        cb_male_partner.setOnClickListener(this);
        cb_female_partner = (CheckBox)findViewById(R.id.cb_female_partner);
        cb_female_partner.setOnClickListener(this);
        container_gender_current = (LinearLayout)findViewById(R.id.container_gender_current);
        btn_gender_accept = (Button)findViewById(R.id.btn_gender_accept);
        btn_gender_accept.setOnClickListener(this);
        tv_purchase_details = (TextView) findViewById(R.id.tv_purchase_details);
        tv_purchase_details.setTypeface(LatoRegular);
        tv_purchase_sub_details = (TextView) findViewById(R.id.tv_purchase_sub_details);
        tv_purchase_sub_details.setTypeface(LatoRegular);
        btn_purchase_accept1 = (Button) findViewById(R.id.btn_purchase_accept1);
        btn_purchase_accept1.setOnClickListener(this);
        btn_purchase_accept1.setTypeface(LatoRegular);
        btn_purchase_accept2 = (Button) findViewById(R.id.btn_purchase_accept2);
        btn_purchase_accept2.setOnClickListener(this);
        btn_purchase_accept2.setTypeface(LatoRegular);
        btn_purchase_accept3 = (Button) findViewById(R.id.btn_purchase_accept3);
        btn_purchase_accept3.setOnClickListener(this);
        btn_purchase_accept3.setTypeface(LatoRegular);
        btn_purchase_close = (Button) findViewById(R.id.btn_purchase_close);
        btn_purchase_close.setOnClickListener(this);
        container_partner = (LinearLayout)findViewById(R.id.container_partner);
        container_partner.setOnClickListener(this);
        
        // A saved gender presets the partner checkbox to the other gender and hides the own-gender
        // chooser. For example, a saved 1 checks own male and partner female and sets
        // partnerPlayerGender to 2. When nothing is saved (3), both stay unknown, so the gender
        // popup has to be filled in before quick play.
        if (this.curPlayerGender == 1) {
        	this.cb_male_current.setChecked(true);
        	this.cb_female_current.setChecked(false);
        	this.cb_male_partner.setChecked(false);
        	this.cb_female_partner.setChecked(true);
        	this.partnerPlayerGender = 2;
        	this.container_gender_current.setVisibility(View.GONE);
        }
        else if (this.curPlayerGender == 2) {
        	this.cb_male_current.setChecked(false);
        	this.cb_female_current.setChecked(true);
        	this.cb_male_partner.setChecked(true);
        	this.cb_female_partner.setChecked(false);
        	this.partnerPlayerGender = 1;
        	this.container_gender_current.setVisibility(View.GONE);
        }
        else {
        	this.partnerPlayerGender = 3;
        	this.container_gender_current.setVisibility(View.VISIBLE);        	
        }

        final float scale = getResources().getDisplayMetrics().density;
        // Converts 50 dp to pixels with rounding, which becomes the inner circle ratio of both pie
        // charts. For example, density 1.5 gives (int)(75 + 0.5) = 75.
        int chart_inner_ratio = (int) (50 * scale + 0.5f);

        chart_current.setInnerCircleRatio(chart_inner_ratio);
        chart_total.setInnerCircleRatio(chart_inner_ratio);

        TextView tv_const_level_result = (TextView) findViewById(R.id.tv_const_level_result);
        tv_const_level_result.setTypeface(LatoRegular);
        TextView tv_const_game_result = (TextView) findViewById(R.id.tv_const_game_result);
        tv_const_game_result.setTypeface(LatoRegular);

        // Without a saved name, the generic "you" label is used on the game and waiting screens.
        // The lobby name view is then left untouched.
        if (currentProfileName != null) {
        	tv_profile_name.setText(currentProfileName);
        	tv_current_profile_name.setText(currentProfileName);
        	tv_current_waiting_name.setText(currentProfileName);
        } else {
        	tv_current_profile_name.setText(getResources().getString(R.string.you));
        	tv_current_waiting_name.setText(getResources().getString(R.string.you));
        }

        tv_partner_profile_name.setText(getResources().getString(R.string.your_partner));
        
        if (currentProfileImageLarge != null) {
        	iv_profile_image.setImageBitmap(currentProfileImageLarge);
        	iv_current_waiting_image.setImageBitmap(currentProfileImageLarge);
        }

        if (currentProfileImageSmall != null) {
        	iv_current_profile_image.setImageBitmap(currentProfileImageSmall);
        }

        TextView tv_question = (TextView) findViewById(R.id.tv_question);
        tv_question.setTypeface(LatoRegular);

        // beforeTextChanged fires on every edit, so each keystroke sends an unreliable typing
        // notice. mGenerator is null until startGame, so typing before a game starts sends
        // nothing.
        etv_send_msg.addTextChangedListener(new TextWatcher(){
        	@Override
        	public void afterTextChanged(Editable s) {
        	}

        	@Override
        	public void beforeTextChanged(CharSequence s, int start,
        			int count, int after) {
        		if (mGenerator != null)
        			sendUnreliableMessageToPartner(mGenerator.TypingStatusMessage());
        	}

        	@Override
        	public void onTextChanged(CharSequence s, int start,
        			int before, int count) {

        	}

        });

        // Shared loading dialog, shown while a purchase is being consumed.
        dialogLoading = new WaitingDialog(this, getResources().getString(R.string.loading));
		
		//Initialize the purchase helper
		purchaseHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

		// check for in-app billing support
		purchaseHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Billing setup is asynchronous, and the inventory is queried only once it finishes.
			// An IllegalStateException from the helper simply skips the query, so unconsumed packs
			// wait for the next launch.
			public void onIabSetupFinished(IabResult result) {
				if (purchaseHelper != null) {
					try {
						purchaseHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IllegalStateException e) {
						return;
					}
				}
			}
		});

		// The connecting and preparing dialogs cannot be cancelled by the user. Code dismisses
		// them: switchToScreen, resetVars and the failure callbacks close the connecting dialog,
		// and the question logic closes the preparing one.
		dialogConnecting = new WaitingDialog(this, getResources().getString(R.string.connecting));
        dialogConnecting.setCancelable(false);
        dialogPreparingQuestion = new WaitingDialog(this, getResources().getString(R.string.preparing_question));
        dialogPreparingQuestion.setCancelable(false);
        dialogWaitingForPartner = new WaitingDialog(this, getResources().getString(R.string.waiting_for_partner));
        // The adapter reads msgQueue directly. RefreshChatView and the chat send callback
        // re-create it so the list redraws.
        ChatViewAdapter adapter = new ChatViewAdapter(this, R.layout.game, msgQueue);
        lv_msg.setAdapter(adapter);
        // A linear interpolator keeps the waiting spinner's rotation speed constant.
        // switchToScreen starts and stops the animation.
        rotateForever = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_forever);
        rotateForever.setInterpolator(new LinearInterpolator());

        // When launched from an invitation notification, the activity opens straight on the
        // waiting screen and onSignInSucceeded joins that invitation. Otherwise mCurScreen is only
        // recorded as the selection screen.
        if (mNotificationInvitationId != null) {
        	switchToScreen(R.id.screen_waiting);
        } else {
        	mCurScreen = R.id.screen_game_selection;
        }
        
    	// An ad plays only if ads were not purchased and the activity was not opened from a
    	// notification. The loading dialog shown now is closed when the ad starts or when none is
    	// available.
    	if (!isAdsPurchased && mNotificationInvitationId == null) {
	        dialogAdLoading = new WaitingDialog(this, getResources().getString(R.string.loading));
	        dialogAdLoading.show();
	        
		    vunglePub.setEventListener(new EventListener(){
		    	
		    	@Override
		        public void onAdEnd(boolean wasCallToActionClicked) {
		            // Called when ad view is closed
		    	}
		    	
		    	@Override
		        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
		        }
		    	
		        @Override
		        public void onCachedAdAvailable() {
		            // Called when an ad is cached and available to be played
		        }

		        @Override
		        public void onAdUnavailable(String reason) {
		            // Called when no ads are available
		    		runOnUiThread(new Runnable(){

						@Override
						public void run() {
			            	// The dismissal is posted to the UI thread, so the dialog is handled
			            	// there whichever thread delivers the ad callback.
			            	if (dialogAdLoading != null)
			            		dialogAdLoading.dismiss();
						}});
		        }

				@Override
				public void onAdStart() {
		    		runOnUiThread(new Runnable(){

						@Override
						public void run() {
			            	if (dialogAdLoading != null)
			            		dialogAdLoading.dismiss();
						}});
				}
		    });
		    // The ad's sound follows the game's sound setting, and the back button may close the
		    // ad at once.
		    AdConfig overrideConfig = new AdConfig();
		    overrideConfig.setSoundEnabled(isSoundOn);
		    
		    overrideConfig.setBackButtonImmediatelyEnabled(true);
		    vunglePub.playAd(overrideConfig);
    	}
	}

	// Switch to the next Screen.
	int mCurScreen = -1;

	/**
	 * Makes exactly one entry of SCREENS visible and records it in mCurScreen. onClick, onKeyDown,
	 * onInvitationReceived and message handling read that field to decide what to do. Every call
	 * also closes the connecting dialog. The spinner starts only on a transition into the waiting
	 * screen and stops only on a transition out of it, so repeated calls for the same screen
	 * neither restart nor stop it.
	 */
	private void switchToScreen(int screenId) {
		if (dialogConnecting != null)
			dialogConnecting.dismiss();

		if (mCurScreen == R.id.screen_waiting 
				&& screenId != R.id.screen_waiting)
			iv_loading_bar.clearAnimation();
		
		if (mCurScreen != R.id.screen_waiting 
				&& screenId == R.id.screen_waiting)
			iv_loading_bar.startAnimation(rotateForever);
		
		// This is the only place btn_switch is made visible. checkAnswers hides it when a level
		// ends.
		if(screenId == R.id.screen_game || screenId == R.id.screen_chat)
			btn_switch.setVisibility(View.VISIBLE);
		
	    // make the requested screen visible; hide all others.
	    for (int id : SCREENS) {
	        if (screenId == id) {
	            findViewById(id).setVisibility(View.VISIBLE);
	            // The profile status bar belongs to the game, chat and level result screens and is
	            // hidden on the others.
	            if (id == R.id.screen_game 
	            		|| id == R.id.screen_chat 
	            		|| id == R.id.screen_level_result) {
	            	findViewById(R.id.status_bar_profile).setVisibility(View.VISIBLE);
	            } else {
	            	findViewById(R.id.status_bar_profile).setVisibility(View.GONE);
	            }
	        }
	        else {
	            findViewById(id).setVisibility(View.GONE);
	        }
	    }

	    mCurScreen = screenId;
	}

	/**
	 * Shows an error dialog that cannot be cancelled. Its only button opens MainMenu with
	 * mustHideSplash set and finishes this activity. The lobby buttons use it when sign-in is
	 * missing.
	 */
	private void showExceptionDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert_exc;
		builder.setTitle("Match Us")
		.setMessage(msg)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("mustHideSplash", true);

				Intent intent  = new Intent();

				intent.setClass(Game.this, MainMenu.class);
				intent.putExtras(bundle);

				startActivity(intent);

				finish();
			}
		});

		alert_exc = builder.create();

		alert_exc.show();
	}

	private void showExceptionToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns all match state to its starting values so the next room begins clean. That covers
	 * room ids, participants, question and answer ids (-1 meaning none), question number, scores
	 * and level, alerts, next-level flags, the chat lists and the partner profile. It also closes
	 * the dialogs, stops the typing timer thread, recycles the partner bitmaps, and writes
	 * chatCount to preferences, because sending only changes it in memory.
	 */
	private void resetVars() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etv_send_msg.getWindowToken(), 0);
		mCurScreen = R.id.screen_game_selection;
	    mWaitRoomDismissedFromCode = false;
	    mRoomId = null;
	    mParticipants = null;
	    mMyId = null;
	    mIncomingInvitationId = null;
	    mNotificationInvitationId  = null;
	    mRoom = null;
	    mGenerator = null;
	    qManager = null;
	    mRandomQuestionId = -1;
	    pRandomQuestionId =  -1;
	    mSelectedAnswer = -1;
	    pSelectedAnswer = -1;
	    currQuestionNo = 1;
	    currScore = 0;
	    totalScore = 0;
	    currLevel = 1;
	    // Answer buttons go back to the unselected look, so a new game never shows a previous
	    // selection.
	    btn_answer4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
	    btn_answer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
	    btn_answer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
	    btn_answer3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
	    if (dialogConnecting != null)
	    	dialogConnecting.dismiss();
	    if (dialogPreparingQuestion != null)
	    	dialogPreparingQuestion.dismiss();
	    if (dialogWaitingForPartner != null)
	    	dialogWaitingForPartner.dismiss();
	    btn_switch.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_chat_normal));
	    if (typingWaitThread != null) {
	    	typingWaitThread.interrupt();
    		typingWaitThread = null;
	    }
	    mGameAlert = false;
	    mChatAlert = false;
	    this.pWhereStatus = "game";
	    this.mGenerator = null;
	    this.qManager = null;
	    this.mNextLevelStatus = false;
	    this.pNextLevelStatus = false;
	    // All five chat collections are cleared together. The status lists hold positions in
	    // msgQueue and the token maps hold rows whose callbacks are still pending, so clearing
	    // only some would mark the wrong rows. A new adapter is then bound to the empty list.
	    this.msgQueue.clear();
	    this.receivedMsgQueue.clear();
	    this.failedMsgQueue.clear();
	    this.sentMsgQuery.clear();
	    this.sentChatMsgQuery.clear();
        ChatViewAdapter adapter = new ChatViewAdapter(this, R.layout.game, msgQueue);
        lv_msg.setAdapter(adapter);
        
        this.tv_current_profile_status.setText("");
        
        // Partner bitmaps are recycled and nulled so that backgroundTasks and OnCompletedPurchase
        // will not show a previous partner.
        if (this.partnerProfileImageLarge != null && !this.partnerProfileImageLarge.isRecycled()){
        	this.partnerProfileImageLarge.recycle();
        	this.partnerProfileImageLarge = null;
        }
        if (this.partnerProfileImageSmall != null && !this.partnerProfileImageSmall.isRecycled()){
        	this.partnerProfileImageSmall.recycle();
        	this.partnerProfileImageSmall = null;
        }

    	this.partnerProfileImageUrl = null;
    	this.partnerProfileName = null;

    	this.tv_partner_profile_name.setText("");
        this.tv_partner_waiting_name.setText(getResources().getString(R.string.searching));
        this.tv_partner_profile_status.setText("");
        this.iv_partner_profile_image.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_empty_small));
        this.iv_partner_waiting_image.setImageDrawable(getResources().getDrawable(R.drawable.ic_profile_empty_large));
        this.progressbar_correct.setProgress(0);
        this.progressbar_fail.setProgress(0);
	    this.isShowingProfile = false;
	    
	    // Clearing both purchase fields means a purchase popup left open cannot buy a pack for an
	    // unknown item.
	    this.purchasingItem = -1;
	    this.purchasingSubItem = -1;
		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("chatCount", this.chatCount);
		editor.commit();
	}

	// Room we are playing in
	private Room mRoom = null;

	/**
	 * Appends a chat row whose first character tags its author, "0" for this player and "1" for
	 * the partner. For example, ("hi", "0") stores "0hi". ChatViewAdapter strips the tag when
	 * drawing the row.
	 */
	private void RefreshChatView(String msg, String whom) {
		msgQueue.add(whom+msg);
		ChatViewAdapter adapter = new ChatViewAdapter(this, R.layout.game, msgQueue);
		lv_msg.setAdapter(adapter);
	}
	
	// Leave the room.
	private void leaveTheRoom() {
		// The room is left only when an id is known, but resetVars runs in every case, so this
		// also clears state when no room was ever joined.
		if (mRoomId != null) {
			Games.RealTimeMultiplayer.leave(getApiClient(), this, mRoomId);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			mRoomId = null;
		}
		resetVars();
	}

	/**
	 * Room variant as text. onCreate and startQuickPlay set it from the language, quick play may
	 * append a gender digit, and updateRoom overwrites it from the room's own variant.
	 */
	private String qpCriteria = null;
	/**
	 * Question file handed to QuestionManager. It is picked from the variant or the language
	 * before a game starts.
	 */
	private String questionFileName = "questions1.txt";
	private String lang = "en";
	private boolean isSoundOn = true;
	private boolean isAdsPurchased = false;
	// update the game variant
	private void updateRoom(Room room) {
		// Keeps the participant list current and derives the question file from the room variant:
		// 1 gives questions1.txt, 2 gives questions2.txt, and anything else, such as 11 or 22 from
		// same-gender quick play, falls back to the player's language. A variant of -1 leaves both
		// qpCriteria and the file unchanged.
		mParticipants = room.getParticipants();
		
	    int varId = room.getVariant();
    	if (varId != -1) {
			qpCriteria = Integer.toString(varId);
    		if (varId == 1)
    			questionFileName = "questions1.txt";
    		else if (varId == 2)
    			questionFileName = "questions2.txt";
    		else if (lang.equals("en"))
    			questionFileName = "questions1.txt";
    		else
    			questionFileName = "questions2.txt";
        }
	}

	/**
	 * Base64-encodes the text and sends it reliably to every participant except this player. Each
	 * token returned by a send is mapped to its bytes in sentMsgQuery. If the callback reports a
	 * failure, the bytes are sent again with a second callback. If that also fails, they go out a
	 * third time with no callback, the preparing dialog closes and an unstable-connection toast
	 * appears. A successful send just drops its token.
	 */
	private void sendReliableMessageToPartner(String msg) {
		byte[] message = Base64.encode(msg.getBytes(), Base64.DEFAULT);

		// Send to every other participant.
		for (Participant p : mParticipants) {
			if (p.getParticipantId().equals(mMyId))
				continue;
			int sentMsgTokenId = Games.RealTimeMultiplayer.sendReliableMessage(
					getApiClient(), 
					new RealTimeMultiplayer.ReliableMessageSentCallback(){

						@Override
						public void onRealTimeMessageSent(
								int statusCode, int tokenId,
								String recipientParticipantId) {
							// on failure the message is resent once more with a callback, then once without
							if (statusCode != GamesStatusCodes.STATUS_OK){
								byte[] notSentMsg = sentMsgQuery.get(tokenId);
								sentMsgQuery.remove(tokenId);
		    	        		if(notSentMsg.length > 0 ) {
		    	        			int sentMsgTokenId = Games.RealTimeMultiplayer.sendReliableMessage(
		    	        					getApiClient(), 
		    	        					new RealTimeMultiplayer.ReliableMessageSentCallback(){

		    	        						@Override
		    	        						public void onRealTimeMessageSent(
		    	        								int statusCode,
		    	        								int tokenId,
		    	        								String recipientParticipantId) {
		    	        							if (statusCode != GamesStatusCodes.STATUS_OK){
		    	        								byte[] notSentMsg = sentMsgQuery.get(tokenId);
		    	        								sentMsgQuery.remove(tokenId);
		    	        		    	        		if(notSentMsg.length > 0){
		    	        		    	        			Games.RealTimeMultiplayer.sendReliableMessage(getApiClient(), null, notSentMsg, mRoomId,
		    	        		    	        					recipientParticipantId);
		    	        		    	        			if (dialogPreparingQuestion != null)
		    	        		    	        				dialogPreparingQuestion.dismiss();
		    	        		    	        			Toast.makeText(getApplicationContext(), getResources().getString(R.string.unstable_internet_warn), Toast.LENGTH_LONG).show();
		    	        		    	        		}
		    	        							}
		    	        							else{
		    	        								sentMsgQuery.remove(tokenId);
		    	        							}
		    	        						}
		    	        					},
		    	        					notSentMsg, mRoomId,
		    	        					recipientParticipantId);
		    	        			sentMsgQuery.put(sentMsgTokenId, notSentMsg);
		    	        		}
							}
							else{
								sentMsgQuery.remove(tokenId);
							}
							
						}}, 
					message, mRoomId,
					p.getParticipantId());
			// The token is stored after the send call returns, and the callback uses it to find
			// the bytes for a resend.
			sentMsgQuery.put(sentMsgTokenId, message);
		}
		Log.i("Reliable Message Sent:", msg);
	}

	/**
	 * Sends a chat message reliably with no retries. Its callback instead marks the chat row as
	 * delivered or failed by adding the row's position to receivedMsgQueue or failedMsgQueue, then
	 * redraws the list.
	 */
	private void sendReliableChatMessageToPartner(String msg) {
		byte[] message = Base64.encode(msg.getBytes(), Base64.DEFAULT);

		// Send to every other participant.
		for (Participant p : mParticipants) {
			if (p.getParticipantId().equals(mMyId))
				continue;
			int sentMsgTokenId = Games.RealTimeMultiplayer.sendReliableMessage(
					getApiClient(), 
					new RealTimeMultiplayer.ReliableMessageSentCallback(){

						@Override
						public void onRealTimeMessageSent(
								int statusCode, int tokenId,
								String recipientParticipantId) {
							if (statusCode == GamesStatusCodes.STATUS_OK){
								receivedMsgQueue.add(msgQueue.lastIndexOf(sentChatMsgQuery.get(tokenId)));
							}
							else{
								failedMsgQueue.add(msgQueue.lastIndexOf(sentChatMsgQuery.get(tokenId)));
							}
							sentChatMsgQuery.remove(tokenId);
					        ChatViewAdapter adapter = new ChatViewAdapter(Game.this, R.layout.game, msgQueue);
					        lv_msg.setAdapter(adapter);
						}}, 
					message, mRoomId,
					p.getParticipantId());
			// The stored key is "0" plus the payload after the 5-character header, which equals
			// the row RefreshChatView added, so lastIndexOf finds it. If the same text was sent
			// twice, the latest matching row is marked.
			sentChatMsgQuery.put(sentMsgTokenId, "0" + msg.substring(5));
		}
		Log.i("Reliable Chat Message Sent:", msg);
	}

	// Send a message to everybody else without delivery confirmation.
	private void sendUnreliableMessageToPartner(String msg) {
		// Used for status notices (typing, current screen) where losing a message does no harm. It
		// keeps no tokens and does not retry.
		byte[] message = Base64.encode(msg.getBytes(), Base64.DEFAULT);

		// Send to every other participant.
		for (Participant p : mParticipants) {
			if (p.getParticipantId().equals(mMyId))
				continue;
			Games.RealTimeMultiplayer.sendUnreliableMessage(getApiClient(), 
					message, mRoomId, p.getParticipantId());
		}
		Log.i("Unreliable Message Sent:", msg);
	}

	// Start a quick game (automatcher)
	private void startQuickPlay() {
		// Quick play asks for exactly one automatched opponent. The language sets the base variant
		// ("1" for en, otherwise "2") and the matching question file before the genders refine the
		// match.
		dialogConnecting.show();

		// quick-start a game with 1 randomly selected opponent
		if (lang.equals("en")){
			qpCriteria = "1";
    		questionFileName = "questions1.txt";
		}
		else{
			qpCriteria = "2";
    		questionFileName = "questions2.txt";
		}
		Bundle autoMatchCriteria = null;
		// When the wanted partner gender differs from the player's own, the own gender code
		// becomes the exclusive bit mask. Players whose masks share a bit are not paired, so mask
		// 1 pairs with mask 2 and never with another mask 1.
		if (curPlayerGender != partnerPlayerGender)
			autoMatchCriteria =  RoomConfig.createAutoMatchCriteria(1, 1, curPlayerGender);
		else {
			// When both genders are the same, the mask is 0 and the gender digit is appended to
			// the variant text instead. For example, en with both 2 gives "12", so only players
			// who chose the same pair land in that pool.
			if (curPlayerGender == 1) {
				autoMatchCriteria =  RoomConfig.createAutoMatchCriteria(1, 1, 0);
				qpCriteria += 1;
			} else {
				autoMatchCriteria =  RoomConfig.createAutoMatchCriteria(1, 1, 0);
				qpCriteria += 2;
			}
		}
		RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
		roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
		// The criteria text becomes the integer variant, for example "12" → 12, and automatch only
		// pairs rooms with the same variant.
		if (qpCriteria != null && !qpCriteria.equals("")) {
			roomConfigBuilder.setVariant(Integer.parseInt(qpCriteria));
		}
		RoomConfig roomConfig = roomConfigBuilder.build();
		Games.RealTimeMultiplayer.create(getApiClient(), roomConfig);
		// Keeps the screen on during the handshake. leaveTheRoom and the failure callbacks clear
		// the flag again.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	// Start a game play with friends
	private void startPlayWithFriends() {

		// The picker allows exactly one opponent. onActivityResult with RC_SELECT_PLAYERS then
		// builds the room, or closes the connecting dialog if the picker was cancelled.
		dialogConnecting.show();

		Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(
				getApiClient(), 1, 1);
		startActivityForResult(intent, RC_SELECT_PLAYERS);
	}

	// Play from invitations
	private void startPlayFromInvitations() {

		dialogConnecting.show();

		// The inbox result, handled under RC_INVITATION_INBOX, joins the chosen invitation.
		Intent intent = Games.Invitations.getInvitationInboxIntent(getApiClient());
		startActivityForResult(intent, RC_INVITATION_INBOX);
	}

	// Create a RoomConfig.Builder with this activity as message and room status listener
	private RoomConfig.Builder makeBasicRoomConfigBuilder() {
		// Every room created or joined here sends its room status and message callbacks to this
		// activity.
		return RoomConfig.builder(this)
				.setMessageReceivedListener(this)
				.setRoomStatusUpdateListener(this);
	}

	/**
	 * One click handler serves every registered view and dispatches on the view id. The lobby
	 * buttons check sign-in first. The answer, result, switch and send buttons call mGenerator,
	 * which startGame creates.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_quick_play) {//quick play button
			// ask for genders before a quick-play
			if (isSignedIn()) {
				// Quick play does not start here. It first asks for genders, and btn_gender_accept
				// starts it.
				findViewById(R.id.screen_gender_popup).setVisibility(View.VISIBLE);
			} else {
				showExceptionDialog(getResources().getString(R.string.Message_SignInFailed));
			}
		} else if (view.getId() == R.id.btn_invite_friends) {//play with friends
			// Start play with friends
			if (isSignedIn()) {
				startPlayWithFriends();
			} else {
				showExceptionDialog(getResources().getString(R.string.Message_SignInFailed));
			}
		} else if (view.getId() == R.id.btn_invitations) {//invitations
			// play from invitations
			if (isSignedIn()) {
				startPlayFromInvitations();
			} else {
				showExceptionDialog(getResources().getString(R.string.Message_SignInFailed));
			}
		} else if (view.getId() == R.id.btn_invitation_accept) {//accept an invitation
			// accept invitation
			if (isSignedIn()) {
				// Joins the invitation recorded by onInvitationReceived. The connecting dialog
				// stays up until a room callback or switchToScreen closes it.
				dialogConnecting.show();
				RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
				roomConfigBuilder.setInvitationIdToAccept(mIncomingInvitationId);
				Games.RealTimeMultiplayer
				.join(getApiClient(), roomConfigBuilder.build());
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				findViewById(R.id.invitation_popup).setVisibility(View.GONE);
			} else {
				showExceptionDialog(getResources().getString(R.string.Message_SignInFailed));
			}
		} else if (view.getId() == R.id.btn_invitation_close) {//close an invitation dialog
			// close invitation pop up
			findViewById(R.id.invitation_popup).setVisibility(View.GONE);
		} else if (view.getId() == R.id.btn_send_msg) {//send a chat message
			// offer a purchase when no chat messages are left
			String msgToBeSent = etv_send_msg.getText().toString();
			// Empty text is ignored. With no messages left, the purchase popup is set up for chat
			// packs (purchasingItem 1) and nothing is sent. Otherwise one message is spent, shown
			// locally as this player's row and sent reliably.
			if (msgToBeSent.length() > 0){
				if (chatCount <= 0) {
					this.purchasingItem = 1;
			        tv_purchase_details.setText(getResources().getString(R.string.chat_desc));
			        tv_purchase_sub_details.setText(getResources().getString(R.string.current_messages)+ " " + Integer.toString(chatCount));
			        tv_purchase_sub_details.setVisibility(View.VISIBLE);
			        btn_purchase_accept1.setText(getResources().getString(R.string.purchase_chat_50));
			        btn_purchase_accept1.setVisibility(View.VISIBLE);
			        btn_purchase_accept2.setText(getResources().getString(R.string.purchase_chat_100));
			        btn_purchase_accept2.setVisibility(View.VISIBLE);
			        btn_purchase_accept3.setVisibility(View.GONE);
			        findViewById(R.id.screen_purchase_popup).setVisibility(View.VISIBLE);
				} else {
					chatCount--;
					RefreshChatView(msgToBeSent, "0");
					sendReliableChatMessageToPartner(mGenerator.ChatMessage(msgToBeSent));
					etv_send_msg.setText("");
				}
			}
		} else if (view.getId() == R.id.btn_switch) {//switch to another view
			// toggle between game and chat screens
			if(mCurScreen == R.id.screen_game){
				switchToScreen(R.id.screen_chat);
				btn_switch.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_game_normal));
				mChatAlert = false;
				// The partner is told which screen this player is on, so their status line can
				// read "on chat" or "in game".
				sendUnreliableMessageToPartner(mGenerator.WhereStatusMessage("chat"));
				if (pWhereStatus.equals("chat")){
					tv_partner_profile_status.setText(getResources().getString(R.string.partner_on_chat));
				}
				else if (pWhereStatus.equals("game")){
					tv_partner_profile_status.setText(getResources().getString(R.string.partner_in_game));
				}
			} else if(mCurScreen == R.id.screen_chat){
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etv_send_msg.getWindowToken(), 0);
				switchToScreen(R.id.screen_game);
				btn_switch.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_chat_normal));
				mGameAlert = false;
				sendUnreliableMessageToPartner(mGenerator.WhereStatusMessage("game"));
			}
		} else if (view.getId() == R.id.btn_answer1) {//answer 1 pressed
			// An answer is accepted only once per question, while mSelectedAnswer is -1. It is
			// sent to the partner, and if their answer has already arrived checkAnswers scores the
			// pair now; otherwise the status shows that this player is waiting. Answers 2 to 4
			// follow the same pattern.
			if (mSelectedAnswer == -1) {
				btn_answer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_selected));
				btn_answer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
				btn_answer3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
				btn_answer4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
				mSelectedAnswer = 1;
				String msg = mGenerator.AnswerIdMessage(mSelectedAnswer);
				sendReliableMessageToPartner(msg);
				if (pSelectedAnswer != -1) {
					checkAnswers();
				} else {
					tv_current_profile_status.setText(getResources().getString(R.string.waiting_for_partner));
				}
			}
		} else if (view.getId() == R.id.btn_answer2) {//answer 2 pressed
			if (mSelectedAnswer == -1) {
				btn_answer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_selected));
				btn_answer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
				btn_answer3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
				btn_answer4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
				mSelectedAnswer = 2;
				String msg = mGenerator.AnswerIdMessage(mSelectedAnswer);
				sendReliableMessageToPartner(msg);
				if (pSelectedAnswer != -1) {
					checkAnswers();
				} else {
					tv_current_profile_status.setText(getResources().getString(R.string.waiting_for_partner));
				}
			}
		} else if (view.getId() == R.id.btn_answer3) {//answer 3 pressed
			if (mSelectedAnswer == -1) {
				btn_answer3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_selected));
				btn_answer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
				btn_answer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
				btn_answer4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
				mSelectedAnswer = 3;
				String msg = mGenerator.AnswerIdMessage(mSelectedAnswer);
				sendReliableMessageToPartner(msg);
				if (pSelectedAnswer != -1) {
					checkAnswers();
				} else {
					tv_current_profile_status.setText(getResources().getString(R.string.waiting_for_partner));
				}
			}
		} else if (view.getId() == R.id.btn_answer4) {//answer 4 pressed
			if (mSelectedAnswer == -1) {
				btn_answer4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_selected));
				btn_answer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
				btn_answer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
				btn_answer3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
				mSelectedAnswer = 4;
				String msg = mGenerator.AnswerIdMessage(mSelectedAnswer);
				sendReliableMessageToPartner(msg);
				if (pSelectedAnswer != -1) {
					checkAnswers();
				} else {
					tv_current_profile_status.setText(getResources().getString(R.string.waiting_for_partner));
				}
			}
		} else if (view.getId() == R.id.btn_result) {//next level button pressed
			// The label checkAnswers set decides between next level and retry. Both players must
			// confirm: if the partner already did (pNextLevelStatus), play resumes at once;
			// otherwise this side waits with mNextLevelStatus set until the partner's level
			// message arrives. A retry also resets question number, scores and level to 1. The
			// confirmation message is sent in every case.
			if (tv_result_text.getText().equals(getResources().getString(R.string.completed))) {//next level
				if (pNextLevelStatus) {
					switchToScreen(R.id.screen_game);
					mNextLevelStatus = false;
					pNextLevelStatus = false;
				}
				else {
					dialogWaitingForPartner.show();
					mNextLevelStatus = true;
				}
			} else {//try again
				if (pNextLevelStatus) {
					currQuestionNo = 1;
					currScore = 0;
					totalScore = 0;
					currLevel = 1;
					switchToScreen(R.id.screen_game);
					mNextLevelStatus = false;
					pNextLevelStatus = false;
				}
				else {
					dialogWaitingForPartner.show();
					mNextLevelStatus = true;
				}
			}
			sendReliableMessageToPartner(mGenerator.LevelResultMessage());
		} else if (view.getId() == R.id.btn_yes) {//leave the room
			// Confirming the exit leaves the room, hides both exit popups and returns to the
			// selection screen.
			leaveTheRoom();
			findViewById(R.id.screen_exit_popup).setVisibility(View.GONE);
			findViewById(R.id.screen_leave_popup).setVisibility(View.GONE);
			switchToScreen(R.id.screen_game_selection);
		} else if (view.getId() == R.id.btn_no) {//don't leave the room
			findViewById(R.id.screen_exit_popup).setVisibility(View.GONE);
		} else if (view.getId() == R.id.btn_leave) {//leave after the partner left
			leaveTheRoom();
			findViewById(R.id.screen_leave_popup).setVisibility(View.GONE);
			findViewById(R.id.screen_exit_popup).setVisibility(View.GONE);
			switchToScreen(R.id.screen_game_selection);
		} else if (view.getId() == R.id.cb_male_current) {//own gender: male
			// The own and partner checkboxes each act as a two-way choice: checking one unchecks
			// the other and stores the code, 1 or 2.
			this.cb_male_current.setChecked(true);
			this.cb_female_current.setChecked(false);
			this.curPlayerGender = 1;
		} else if (view.getId() == R.id.cb_female_current) {//own gender: female
			this.cb_male_current.setChecked(false);
			this.cb_female_current.setChecked(true);
			this.curPlayerGender = 2;
		} else if (view.getId() == R.id.cb_male_partner) {//partner gender: male
			this.cb_male_partner.setChecked(true);
			this.cb_female_partner.setChecked(false);
			this.partnerPlayerGender = 1;
		} else if (view.getId() == R.id.cb_female_partner) {//partner gender: female
			this.cb_male_partner.setChecked(false);
			this.cb_female_partner.setChecked(true);
			this.partnerPlayerGender = 2;
		} else if (view.getId() == R.id.btn_gender_accept) {//start quick play with chosen genders
			// Both genders must be chosen before quick play can start. Otherwise a toast explains
			// the error and the popup stays open.
			if (this.curPlayerGender != 3 && this.partnerPlayerGender != 3) {
		        findViewById(R.id.screen_gender_popup).setVisibility(View.GONE);
		        startQuickPlay();
			}
			else {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.gender_error), Toast.LENGTH_SHORT).show();
				
			}
		} else if (view.getId() == R.id.btn_purchase_accept1) {//buy the first package
			// The sub-item picks the smaller (1) or larger (2) pack of the item chosen when the
			// popup opened.
			this.purchasingSubItem = 1;
	        purchaseItem();
	        findViewById(R.id.screen_purchase_popup).setVisibility(View.GONE);
		} else if (view.getId() == R.id.btn_purchase_accept2) {//buy the second package
			this.purchasingSubItem = 2;
	        purchaseItem();
	        findViewById(R.id.screen_purchase_popup).setVisibility(View.GONE);
		} else if (view.getId() == R.id.btn_purchase_close) {//close the purchase popup
			this.purchasingItem = -1;
	        findViewById(R.id.screen_purchase_popup).setVisibility(View.GONE);
		} else if (view.getId() == R.id.container_partner) {//offer profiler purchase
			// Tapping the partner area while no profile is shown offers profile-reveal packs
			// (purchasingItem 0).
			if (!this.isShowingProfile){
				this.purchasingItem = 0;
				tv_purchase_details.setText(getResources().getString(R.string.profiler_desc) + " " + Integer.toString(profilerCount));
				tv_purchase_sub_details.setText(getResources().getString(R.string.current_profilers) + " " + Integer.toString(profilerCount));
				tv_purchase_sub_details.setVisibility(View.VISIBLE);
				btn_purchase_accept1.setText(getResources().getString(R.string.purchase_profile_10));
				btn_purchase_accept1.setVisibility(View.VISIBLE);
				btn_purchase_accept2.setText(getResources().getString(R.string.purchase_profile_50));
				btn_purchase_accept3.setVisibility(View.GONE);
				findViewById(R.id.screen_purchase_popup).setVisibility(View.VISIBLE);
			}
		} else if (view.getId() == R.id.iv_profile_image) {//show achievements
			if (isSignedIn())
				startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()),RC_ACHIEVEMENTS);
		}
	}

	@Override
	protected void onStop() {
		// Music keeps playing only when willMusicStop has been cleared, which the back key does
		// before returning to MainMenu.
		if (isSoundOn && willMusicStop)
			MusicManager.pause();
		super.onStop();
	}
	
	@Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
		// The back key is consumed here and handled in priority order. The waiting screen leaves
		// the room and stops the profile wait thread. Next, an open purchase, leave or gender
		// popup is closed, and closing the leave popup also leaves the room. The game and chat
		// screens then ask for exit confirmation, and any other screen returns to MainMenu. Other
		// keys get the default handling.
		boolean retValue = true;

		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			if(mCurScreen == R.id.screen_waiting){
				leaveTheRoom();
				if (startingThread != null && !startingThread.isInterrupted()) {
					startingThread.interrupt();
					startingThread = null;
				}
				switchToScreen(R.id.screen_game_selection);
			} else if (findViewById(R.id.screen_purchase_popup).getVisibility() == View.VISIBLE) {
				this.purchasingItem = -1;
		        findViewById(R.id.screen_purchase_popup).setVisibility(View.GONE);
			} else if (findViewById(R.id.screen_leave_popup).getVisibility() == View.VISIBLE) {
				leaveTheRoom();
				findViewById(R.id.screen_leave_popup).setVisibility(View.GONE);
				switchToScreen(R.id.screen_game_selection);
			} else if (findViewById(R.id.screen_gender_popup).getVisibility() == View.VISIBLE) {
				findViewById(R.id.screen_gender_popup).setVisibility(View.GONE);
			} else {
				if (mCurScreen == R.id.screen_game || mCurScreen == R.id.screen_chat) {
					findViewById(R.id.screen_exit_popup).setVisibility(View.VISIBLE);
				} else {
					willMusicStop = false;
					Bundle bundle = new Bundle();
					bundle.putBoolean("mustHideSplash", true);

					Intent intent  = new Intent();

					intent.setClass(this, MainMenu.class);
					intent.putExtras(bundle);

					startActivity(intent);

					// finish game
					finish();
				}
			}
		}
		else
		{
			retValue = super.onKeyDown( keyCode, event );
		}

		return( retValue );
	}

	@Override
	public void onSignInFailed() {
		Log.e(TAG, "onSignInFailed");
		showExceptionToast(getResources().getString(R.string.Message_SignInFailed));
	}

	@Override
	public void onSignInSucceeded() {
		Log.i(TAG, "onSignInSucceeded");

		// The invitation listener is registered on every sign-in, so invitations arriving later
		// reach onInvitationReceived.
		Games.Invitations.registerInvitationListener(getApiClient(), this);
		
		// A pending invitation is joined right after sign-in. The id from the notification extras
		// takes precedence over the one the base helper reports.
		if (mNotificationInvitationId != null) {
			RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
			roomConfigBuilder.setInvitationIdToAccept(mNotificationInvitationId);
			Games.RealTimeMultiplayer
			.join(getApiClient(), roomConfigBuilder.build());
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else if(getInvitationId() != null) {
			RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
			roomConfigBuilder.setInvitationIdToAccept(getInvitationId());
			Games.RealTimeMultiplayer
			.join(getApiClient(), roomConfigBuilder.build());
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	// Handle the results of the player selection, waiting room, invitation
	// inbox and purchase activities.
	@Override
	public void onActivityResult(int request, int response, Intent data) {
		Log.i(TAG, "onActivityResult: " + request);
		// Cancelling the picker just closes the connecting dialog. Any other non-OK result also
		// shows a connection-failed toast.
		if (request == RC_SELECT_PLAYERS) {
			if (response == Activity.RESULT_CANCELED) {
				if (dialogConnecting != null)
					dialogConnecting.dismiss();
				return;
			} else if (response != Activity.RESULT_OK) {
				if (dialogConnecting != null)
					dialogConnecting.dismiss();
				showExceptionToast(getResources().getString(R.string.Message_ConnectionFailed));
				return;
			}

			// get the invitee list
			final ArrayList<String> invitees = data
					.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

			// get the automatch criteria
			Bundle autoMatchCriteria = null;
			int minAutoMatchPlayers = data.getIntExtra(
					Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
			int maxAutoMatchPlayers = data.getIntExtra(
					Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
			// Auto-match slots chosen in the picker add criteria with mask 0, so no gender
			// filtering applies. A minimum of 0 adds no criteria at all.
			if (minAutoMatchPlayers > 0) {
				autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
						minAutoMatchPlayers, maxAutoMatchPlayers, 0);
			}

			// create the room
			RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
			// Friend rooms use variant 1 or 2 from the creator's language, and joiners pick their
			// question file from that variant in updateRoom.
			if (lang.equals("en")) {
	    		questionFileName = "questions1.txt";
				roomConfigBuilder.setVariant(1);
			} else {
	    		questionFileName = "questions2.txt";
				roomConfigBuilder.setVariant(2);
			}
			roomConfigBuilder.addPlayersToInvite(invitees);
			if (autoMatchCriteria != null) {
				roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
			}
			RoomConfig roomConfig = roomConfigBuilder.build();
			Games.RealTimeMultiplayer.create(getApiClient(), roomConfig);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else if (request == RC_WAITING_ROOM) {
			// we got the result from the "waiting room" UI.
			if (mWaitRoomDismissedFromCode || response == Activity.RESULT_OK) {
				// ready to start playing
			} else if (response == Activity.RESULT_CANCELED) {
				// Waiting room was dismissed with the back button: leave the room.
				if (dialogConnecting != null)
					dialogConnecting.dismiss();
				// Cancel and leave-room results from the waiting room both close the connecting
				// dialog and leave the room. An OK result, or any result after the room has
				// connected, does nothing.
				leaveTheRoom();
			}
			else if (response == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
				// player wants to leave the room.
				if (dialogConnecting != null)
					dialogConnecting.dismiss();
				leaveTheRoom();
			}
		} else if (request == RC_INVITATION_INBOX) {
			if (response == Activity.RESULT_CANCELED) {
				if (dialogConnecting != null)
					dialogConnecting.dismiss();
				return;
			} else if (response != Activity.RESULT_OK) {
				if (dialogConnecting != null)
					dialogConnecting.dismiss();
				showExceptionToast(getResources().getString(R.string.Message_ConnectionFailed));
				return;
			}
			// pick an invitation and use it to create the room
			Invitation invt = (Invitation) data.getExtras().getParcelable(
					Multiplayer.EXTRA_INVITATION);
			RoomConfig roomConfig = makeBasicRoomConfigBuilder().setInvitationIdToAccept(invt.getInvitationId()).build();
			// The question file follows the variant of the config built for joining: 1 or 2 pick
			// their file, and any other value falls back to the language. updateRoom sets it again
			// once room callbacks arrive.
			int varId = roomConfig.getVariant();
			if (varId == 1)
				questionFileName = "questions1.txt";
			else if (varId == 2)
				questionFileName = "questions2.txt";
			else if (lang.equals("en"))
	    		questionFileName = "questions1.txt";
			else
	    		questionFileName = "questions2.txt";
			Games.RealTimeMultiplayer
			.join(getApiClient(), roomConfig);

			// prevent screen from sleeping during handshake
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else if (request == RC_ACHIEVEMENTS) {
			// nothing to do after the achievements screen
		} else {
			// Request codes not handled above, including RC_PURCHASE, go to the billing helper
			// first. Default handling runs only if the helper does not claim the result.
			if (purchaseHelper != null && !purchaseHelper.handleActivityResult(request, response, data))
				super.onActivityResult(request, response, data);
		}
	}

	// Called when we have joined a room.
	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		Log.i(TAG, "onJoinedRoom");
		// On failure the keep-screen-on flag set before joining is cleared. On success the room id
		// is kept so back or leave can exit the room, and the waiting screen appears.
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (dialogConnecting != null)
				dialogConnecting.dismiss();
			showExceptionToast(getResources().getString(R.string.Message_ConnectionFailed));
			return;
		}

		// save room ID so we can leave cleanly before the game starts.
		mRoomId = room.getRoomId();

		switchToScreen(R.id.screen_waiting);
	}

	// Called when we are connected to the room. We're not ready to play yet!
	// (maybe not everybody is connected yet).
	@Override
	public void onConnectedToRoom(Room room) {
		Log.i(TAG, "onConnectedToRoom");

		// get room ID, participants and my ID:
		mRoomId = room.getRoomId();
		// Records what the senders need: mParticipants to address peers and mMyId to skip this
		// player. Sending before this callback has set them would find a null list.
		mParticipants = room.getParticipants();
		mMyId = room.getParticipantId(Games.Players.getCurrentPlayerId(getApiClient()));
	}

	// Called when we've left the room.
	@Override
	public void onLeftRoom(int statusCode, String roomId) {
		Log.i(TAG, "onLeftRoom");

		// Leaving always returns to the selection screen, whatever the status code.
		switchToScreen(R.id.screen_game_selection);
	}

	// Called when we get disconnected from the room.
	@Override
	public void onDisconnectedFromRoom(Room room) {
		Log.i(TAG, "onDisconnectedFromRoom");
		// Clearing the id makes a later leaveTheRoom skip the leave call but still reset state.
		mRoomId = null;
	}

	// Called when room has been created
	@Override
	public void onRoomCreated(int statusCode, Room room) {
		Log.i(TAG, "onRoomCreated");
		// Creation failure is handled like a join failure: the screen flag is cleared, the dialog
		// closed and a toast shown.
		if (statusCode != GamesStatusCodes.STATUS_OK) {

			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (dialogConnecting != null)
				dialogConnecting.dismiss();
			showExceptionToast(getResources().getString(R.string.Message_ConnectionFailed));
			return;
		}

		// save room ID so we can leave cleanly before the game starts.
		mRoomId = room.getRoomId();

		// display the waiting room UI
		switchToScreen(R.id.screen_waiting);
	}

	// Called when room is fully connected.
	@Override
	public void onRoomConnected(int statusCode, Room room) {
		Log.i(TAG, "onRoomConnected");
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			if (dialogConnecting != null)
				dialogConnecting.dismiss();
			showExceptionToast(getResources().getString(R.string.Message_ConnectionFailed));
			return;
		}
		updateRoom(room);
		// Marks the room as connected, so a waiting-room result arriving later is ignored.
		mWaitRoomDismissedFromCode = true;
	}

	// Called when the room is auto-matching.
	@Override
	public void onRoomAutoMatching(Room room) {
		Log.i(TAG, "onRoomAutoMatching");
		// Most room and peer callbacks only refresh the participants and the variant through
		// updateRoom.
		updateRoom(room);
	}

	// Most room update callbacks just update the participant list and the variant.
	@Override
	public void onRoomConnecting(Room room) {
		Log.i(TAG, "onRoomConnecting");
		updateRoom(room);
	}

	@Override
	public void onPeerDeclined(Room room, List<String> participantIds) {
		Log.i(TAG, "onPeerDeclined");
		updateRoom(room);

	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
		Log.i(TAG, "onPeerInvitedToRoom");
		updateRoom(room);
	}

	@Override
	public void onPeerJoined(Room room, List<String> participantIds) {
		Log.i(TAG, "onPeerJoined");
		updateRoom(room);
	}

	@Override
	public void onPeerLeft(Room room, List<String> peersWhoLeft) {
		Log.i(TAG, "onPeerLeft");
		updateRoom(room);
	}

	@Override
	public void onPeersConnected(Room room, List<String> peers) {
		Log.i(TAG, "onPeersConnected");
		updateRoom(room);
		// mRoom is set here. The wait thread started by a profile message loops until this field
		// is non-null before it loads the profile and starts the game. A new MessageGenerator is
		// used because mGenerator exists only after startGame.
		mRoom = room;
		MessageGenerator mg = new MessageGenerator();
		sendReliableMessageToPartner(mg.ProfileMessage(currentProfileName,currentProfileImageUrl));
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> peers) {
		Log.i(TAG, "onPeersDisconnected");
		updateRoom(room);
		// Shows the leave popup once fewer than two players remain connected.
		endGame(room);
	}

	@Override
	public void onP2PConnected(String participantId) {
		Log.i(TAG, "onDisconnectedFromRoom");

	}

	@Override
	public void onP2PDisconnected(String participantId) {
		Log.i(TAG, "onP2PDisconnected");
	}

	/**
	 * Every message is Base64 text with a 5-character header. The character at index 2 gives the
	 * type and the payload starts at index 5. Types 1 to 7 are question id, answer id, level
	 * confirmation, chat, screen status, typing and profile. Empty messages are ignored.
	 */
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage rtm) {
		Log.i(TAG, "onRealTimeMessageReceived");
		byte[] messageData = rtm.getMessageData();

		if (messageData.length > 0) {
			String generatedMsg = new String(Base64.decode(messageData, Base64.DEFAULT));
			Log.i("Realtime Message Received", generatedMsg);
			char msgId = generatedMsg.charAt(2);
			String msg = generatedMsg.substring(5);

			if (msgId == '1') {//question ID
				// While the player is on chat, game events switch the button to the game alert
				// icon once, until the player returns to the game screen.
				if (!mGameAlert && mCurScreen == R.id.screen_chat) {
					mGameAlert = true;
					btn_switch.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_game_alert));
				}
				pRandomQuestionId = Integer.parseInt(msg);
			    // The partner's question id can arrive before this side's startGame, so the
			    // question manager is created here if needed. startGame later creates its own.
			    if(qManager == null){
			    	qManager = new QuestionManager(this.getApplicationContext(), questionFileName);
			    }
				// Both players propose a random question id and both show the smaller one, so
				// their screens match. For example, with mine 17 and the partner's 42, both show
				// 17. If this side has not proposed yet (-1), the partner's id is kept and the
				// preparing dialog appears, unless a level just ended (question number a multiple
				// of 10).
				if (mRandomQuestionId != -1) {
					if (mRandomQuestionId <= pRandomQuestionId ) {
						qManager.ShowQuestionById(getWindow().getDecorView(), mRandomQuestionId);
					} else {
						qManager.ShowQuestionById(getWindow().getDecorView(), pRandomQuestionId);
					}
			        if (dialogPreparingQuestion != null)
			        	dialogPreparingQuestion.dismiss();
					// Both proposals are cleared once shown, so the next question needs two fresh
					// ids.
					mRandomQuestionId = -1;
					pRandomQuestionId = -1;
				}
				else if (mCurScreen == R.id.screen_game && currQuestionNo % 10 != 0) {
					dialogPreparingQuestion.show();
				}
			} else if (msgId == '2') {//answer ID
				if (!mGameAlert && mCurScreen == R.id.screen_chat) {
					mGameAlert = true;
					btn_switch.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_game_alert));
				}
				pSelectedAnswer = Integer.parseInt(msg);
				// Scores immediately if this player already answered. Otherwise the status shows
				// that the partner is waiting for this player.
				if (mSelectedAnswer != -1) {
					checkAnswers();
				} else {
					tv_current_profile_status.setText(getResources().getString(R.string.waiting_for_you));
				}
			} else if (msgId == '3') {//level result conformation
				if (!mGameAlert && mCurScreen == R.id.screen_chat) {
					mGameAlert = true;
					btn_switch.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_game_alert));
				}
				// Mirror of the btn_result handshake. If this side already confirmed, play resumes
				// (resetting scores on a retry). Otherwise the partner's readiness is remembered
				// in pNextLevelStatus.
				if (tv_result_text.getText().equals(getResources().getString(R.string.completed))) {//next level
					if (mNextLevelStatus) {
						if (dialogWaitingForPartner != null)
							dialogWaitingForPartner.dismiss();
						switchToScreen(R.id.screen_game);
						mNextLevelStatus = false;
						pNextLevelStatus = false;
					}
					else {
						pNextLevelStatus = true;
					}
				} else {//try again
					if (mNextLevelStatus) {
						currQuestionNo = 1;
						currScore = 0;
						totalScore = 0;
						currLevel = 1;
						if (dialogWaitingForPartner != null)
							dialogWaitingForPartner.dismiss();
						switchToScreen(R.id.screen_game);
						mNextLevelStatus = false;
						pNextLevelStatus = false;
					}
					else {
						pNextLevelStatus = true;
					}
				}
			} else if (msgId == '4') {//chat message
				// While the player is on the game screen, a chat message switches the button to
				// the chat alert icon once.
				if (!mChatAlert && mCurScreen == R.id.screen_game) {
					mChatAlert = true;
					btn_switch.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_chat_alert));
				}
				if(msg.length() > 0) {
					RefreshChatView(msg, "1");
				}
				// A chat message ends the typing indicator: the timer thread is stopped and the
				// status goes back to the partner's last known screen.
				if (typingWaitThread != null) {
					typingWaitThread.interrupt();
					typingWaitThread = null;
				}
				if (pWhereStatus.equals("game")) {
					tv_partner_profile_status.setText(getResources().getString(R.string.partner_in_game));	
				}	
				else {
					tv_partner_profile_status.setText(getResources().getString(R.string.partner_on_chat));
				}
			} else if (msgId == '5') {//where status message
				if (msg.equals("chat")) {
					pWhereStatus = "chat";
					tv_partner_profile_status.setText(getResources().getString(R.string.partner_on_chat));
				}
				else if (msg.equals("game")) {
					pWhereStatus = "game";
					tv_partner_profile_status.setText(getResources().getString(R.string.partner_in_game));
				}
			} else if (msgId == '6') {//typing message
				// Shows "typing", marks the partner as on chat and restarts a 2-second timer. Each
				// new typing notice interrupts the previous timer, so the status reverts to "in
				// game" or "on chat" only 2 s after the last keystroke.
				tv_partner_profile_status.setText(getResources().getString(R.string.partner_typing));
				pWhereStatus = "chat";

				if (typingWaitThread != null) {
					typingWaitThread.interrupt();
					typingWaitThread = null;
				}
				typingWaitThread = new Thread(new Runnable() {
		    		public void run() {
		    			try{
		    				Thread.sleep(2000);//wait for 2 seconds
		    				runOnUiThread(new Runnable() {
			    				public void run() {
					    			if(pWhereStatus.equals("game")){
					    				tv_partner_profile_status.setText(getResources().getString(R.string.partner_in_game));	
					    			}	
					    			else {
					    				tv_partner_profile_status.setText(getResources().getString(R.string.partner_on_chat));
					    			}
					            }
				    		});
		    			}catch(InterruptedException e){
		    				return;
		    			}
		    		}
				});
				typingWaitThread.start();
			}
			else if (msgId == '7') {//profile message
				// The payload holds the name and image URL joined by "<x>". The text "null" in
				// either part becomes a null field.
				String[] msg_parts = msg.split("\\<x>");
				String profile_name_local = msg_parts[0];
				if (profile_name_local.equals("null"))
					this.partnerProfileName = null;
				else
					this.partnerProfileName = profile_name_local;
				
				String profile_image_url_local = msg_parts[1];
				if (profile_image_url_local.equals("null"))
					this.partnerProfileImageUrl = null;
				else
					this.partnerProfileImageUrl = profile_image_url_local;

				// wait until the room is known, then load the partner profile
				startingThread = new Thread(new Runnable() {
		    		public void run() {
		    			// The thread loops until onPeersConnected has stored mRoom, then runs
		    			// backgroundTasks, which loads the photos and starts the game.
		    			while (true){
		    				if (mRoom != null){
				    			new backgroundTasks().execute();
		    					break;
		    				}
		    			}
		    		}
				});
				startingThread.start();
			}
		}
	}

	/**
	 * Counts participants currently connected to the room. The game may start once at least
	 * MIN_PLAYERS (2) are connected.
	 */
	private boolean shouldStartGame(Room room) {
		int connectedPlayers = 0;
		for (Participant p : room.getParticipants()) {
			if (p.isConnectedToRoom())
				++connectedPlayers;
		}
		return (connectedPlayers >= MIN_PLAYERS);
	}

	/**
	 * True when fewer than two players remain connected, for example after the partner drops.
	 * endGame then shows the leave popup.
	 */
	private boolean shouldEndGame(Room room) {
		int connectedPlayers = 0;
		for (Participant p : room.getParticipants()) {
			if (p.isConnectedToRoom())
				++connectedPlayers;
		}
		return (connectedPlayers < MIN_PLAYERS);
	}

	// Game variables
	private int mSelectedAnswer = -1;
	/**
	 * Question ids proposed by this player (m) and by the partner (p). -1 means no proposal is
	 * pending, and the question shown is the smaller of the two.
	 */
	private int mRandomQuestionId = -1;
	private int pRandomQuestionId = -1;
	/**
	 * The partner's answer, 1 to 4, or -1 until it arrives. mSelectedAnswer holds this player's
	 * answer the same way.
	 */
	private int pSelectedAnswer = -1;
	/**
	 * The alerts stop the switch button from being set to an alert icon again while that alert is
	 * still showing.
	 */
	private boolean mGameAlert = false;
	private boolean mChatAlert = false;
	private String pWhereStatus = "game";//p -> partner where status: chat or in game screen
	private MessageGenerator mGenerator = null;
	QuestionManager qManager = null;
	/**
	 * A 1-based question counter that runs across levels, so every tenth question (10, 20, ...)
	 * ends a level. It goes back to 1 on a failed level or a retry.
	 */
	private int currQuestionNo = 1;
	private int currLevel = 1;
	/**
	 * currScore counts matches in the current level (0 to 10). totalScore counts matches since the
	 * last restart and, divided by currQuestionNo, gives the overall percentage.
	 */
	private int currScore = 0;
	private int totalScore = 0;
	/**
	 * Next-level handshake flags: m means this player confirmed, p means the partner confirmed.
	 * Both are cleared when play resumes.
	 */
	private boolean mNextLevelStatus = false;
	private boolean pNextLevelStatus = false;
	/**
	 * The typing timer thread. It is interrupted when a new typing notice or a chat message
	 * arrives, and in resetVars.
	 */
	private Thread typingWaitThread = null;
	/**
	 * Maps a send token to the encoded bytes of a reliable game message waiting for confirmation,
	 * so a failed send can be repeated.
	 */
	private SparseArray<byte[]> sentMsgQuery = new SparseArray<byte[]>();
	/**
	 * Maps a chat send token to the msgQueue row text, so the callback can find the row to mark.
	 */
	private SparseArray<String> sentChatMsgQuery = new SparseArray<String>();
	/**
	 * Chat rows as tag character plus text. receivedMsgQueue and failedMsgQueue hold positions in
	 * this list.
	 */
	private ArrayList<String> msgQueue = new ArrayList<String>();
	private ArrayList<Integer> receivedMsgQueue = new ArrayList<Integer>();
	private ArrayList<Integer> failedMsgQueue = new ArrayList<Integer>();
	
	private Typeface LatoBold;
	private Typeface LatoRegular;
	private LinearLayout container_gender_current;
	private LinearLayout container_partner;
	private CheckBox cb_male_current;
	private CheckBox cb_female_current;
	private CheckBox cb_male_partner;
	private CheckBox cb_female_partner;
	private TextView tv_const_male_current;
	private TextView tv_const_female_current;
	private TextView tv_const_male_partner;
	private TextView tv_const_female_partner;
	private Button btn_quick_play;
	private Button btn_invite_friends;
	private Button btn_invitations;
	private Button btn_invitation_accept;
	private Button btn_invitation_close;
	private Button btn_send_msg;
	private Button btn_switch;
	private Button btn_answer1;
	private Button btn_answer2;
	private Button btn_answer3;
	private Button btn_answer4;
	private Button btn_result;
	private Button btn_yes;
	private Button btn_no;
	private Button btn_leave;
	private Button btn_gender_accept;
	private Button btn_purchase_accept1;
	private Button btn_purchase_accept2;
	private Button btn_purchase_accept3;
	private Button btn_purchase_close;
	private EditText etv_send_msg;
	private TextView tv_gender_desc_current;
	private TextView tv_gender_desc_partner;
	private TextView tv_purchase_details;
	private TextView tv_purchase_sub_details;
	private TextView tv_popup_details;
	private TextView tv_leave_details;
	private TextView tv_invitation_details;
	private TextView tv_partner_profile_status;
	private TextView tv_current_profile_status;
	private TextView tv_current_profile_name;
	private TextView tv_partner_profile_name;
	private TextView tv_partner_waiting_name;
	private TextView tv_current_waiting_name;
	private TextView tv_profile_name;
	private TextView tv_result_level;
	private TextView tv_chart_current;
	private TextView tv_chart_total;
	private TextView tv_result_text;
	private ProgressBar progressbar_correct;
	private ProgressBar progressbar_fail;
	private ListView lv_msg;
	private ImageView iv_loading_bar;
	private ImageView iv_profile_image;
	private ImageView iv_partner_profile_image;
	private ImageView iv_current_waiting_image;
	private ImageView iv_partner_waiting_image;
	private ImageView iv_current_profile_image;
	private WaitingDialog dialogAdLoading;
	private WaitingDialog dialogConnecting;
	private WaitingDialog dialogLoading;
	private WaitingDialog dialogPreparingQuestion;
	private WaitingDialog dialogWaitingForPartner;
	private Animation rotateForever;
	private Activity act = this;
    private PieGraph chart_current;
    private PieGraph chart_total;
    /**
     * Cleared only before returning to MainMenu, so onPause and onStop leave the music running for
     * that screen.
     */
    private boolean willMusicStop = true;
    /**
     * Invitation id from the launching intent. Its presence skips the ad, opens the waiting screen
     * and makes sign-in join it.
     */
    private String mNotificationInvitationId = null;
    private int curPlayerGender = 3;
    private int partnerPlayerGender = 3;
    private String currentProfileName = null;
    private String partnerProfileName = null;
    private Bitmap currentProfileImageLarge = null;
    private Bitmap currentProfileImageSmall = null;
    private Bitmap partnerProfileImageLarge = null;
    private Bitmap partnerProfileImageSmall = null;
    private String currentProfileImageUrl = null;
    private String partnerProfileImageUrl = null;
    /**
     * The thread that waits for mRoom before loading the partner profile. Back on the waiting
     * screen and onDestroy interrupt it.
     */
    private Thread startingThread = null;
    
	/**
	 * The pack being bought: 0 for profile reveals, 1 for chat messages, -1 for none.
	 * purchasingSubItem 1 or 2 picks the smaller or larger pack, and purchaseItem maps the pair to
	 * a SKU.
	 */
	private int purchasingItem = -1;
	private int purchasingSubItem = -1;
	/**
	 * Set once the partner profile is shown. While it is set, tapping the partner area no longer
	 * offers reveal packs.
	 */
	private boolean isShowingProfile = false;

	/**
	 * Draws msgQueue rows. The tag character chooses the received bubble ("1") or the sent
	 * container (any other tag), the rest of the string is the text, and positions listed in
	 * receivedMsgQueue or failedMsgQueue get a delivered or failed icon.
	 */
	private class ChatViewAdapter extends ArrayAdapter<String> {
		private ArrayList<String> msgList = new ArrayList<String>();

		public ChatViewAdapter(Context context, int textViewResourceId, ArrayList<String> msgList) {
			super(context, textViewResourceId, msgList);
			this.msgList = msgList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			// A recycled row is reused, and a new one is inflated from chat_row only when none is
			// offered.
			if(row == null) {
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.chat_row, parent, false);
			}

			String whomMsg = msgList.get(position);
			
			// Status lookups are by list position, so they stay correct only while rows are only
			// appended, as RefreshChatView does.
			if (receivedMsgQueue.contains(position)){
				ImageView ivChatSentStatus = (ImageView) row.findViewById(R.id.iv_chat_sent_status);
				ivChatSentStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_msg_sent));
			}
			else if (failedMsgQueue.contains(position)){
				ImageView ivChatSentStatus = (ImageView) row.findViewById(R.id.iv_chat_sent_status);
				ivChatSentStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_msg_notsent));
			}

			if (whomMsg.charAt(0) == '1') {
				TextView tvChat = (TextView) row.findViewById(R.id.tv_chat_received);
				tvChat.setTypeface(LatoRegular);
				tvChat.setText(whomMsg.substring(1));
				tvChat.setVisibility(View.VISIBLE);
				RelativeLayout containerChatSent = (RelativeLayout) row.findViewById(R.id.container_chat_sent);
				containerChatSent.setVisibility(View.GONE);
			} else {
				TextView tvChat = (TextView) row.findViewById(R.id.tv_chat_sent);
				tvChat.setTypeface(LatoRegular);
				tvChat.setText(whomMsg.substring(1));
				RelativeLayout containerChatSent = (RelativeLayout) row.findViewById(R.id.container_chat_sent);
				containerChatSent.setVisibility(View.VISIBLE);
				TextView tvChatReceived = (TextView) row.findViewById(R.id.tv_chat_received);
				tvChatReceived.setVisibility(View.GONE);
			}
			return(row);
		}
	}

	/**
	 * Scores one question once both answers are known. A background thread colours the buttons on
	 * the UI thread: only the shared button is marked correct on a match, otherwise both chosen
	 * buttons are marked failed. It then waits 1.5 s, and in its finally block updates the score
	 * on the UI thread, proposes the next question and, every tenth question, shows the level
	 * result.
	 */
	public void checkAnswers() {
		// show the result for 1.5 seconds, then move to the next question
		Thread waitThread = new Thread(new Runnable() {
    		public void run() {
    			try{
    				runOnUiThread(new Runnable() {
        				public void run() {
        					if (mSelectedAnswer == pSelectedAnswer) {
    							if (mSelectedAnswer == 1) {
    								btn_answer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_correct));
    							} else if (mSelectedAnswer == 2) {
    								btn_answer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_correct));
    							} else if (mSelectedAnswer == 3) {
    								btn_answer3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_correct));
    							} else if (mSelectedAnswer == 4) {
    								btn_answer4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_correct));
    							}
        					} else {
    							if (mSelectedAnswer == 1 || pSelectedAnswer == 1) {
    								btn_answer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_fail));
    							}
    							if (mSelectedAnswer == 2 || pSelectedAnswer == 2) {
    								btn_answer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_fail));
    							}
    							if (mSelectedAnswer == 3 || pSelectedAnswer == 3) {
    								btn_answer3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_fail));
    							}
    							if (mSelectedAnswer == 4 || pSelectedAnswer == 4) {
    								btn_answer4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_fail));
    							}
        					}
     				    }
     				});
        			
        			Thread.sleep(1500);
    			}catch(InterruptedException e){
    				return;
    			} finally {
    				// The finally block also runs when the sleep is interrupted, so the score and
    				// the next question are still handled.
    				runOnUiThread(new Runnable() {
    					public void run() {
    						tv_current_profile_status.setText("");
    						if (mSelectedAnswer == pSelectedAnswer) {
        						currScore++;
        						totalScore++;
        						mSelectedAnswer = -1;
        						pSelectedAnswer = -1;
        					} else {
        						mSelectedAnswer = -1;
        						pSelectedAnswer = -1;
        					}
							// The bars count tenths of a level. For example, at question 4 with 3
							// matches, correct shows 30 and fail shows (4 - 3) * 10 = 10.
							progressbar_correct.setProgress(currScore * 10);
							progressbar_fail.setProgress(((currQuestionNo % 10) - currScore) * 10);
		    				btn_answer1.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
		    				btn_answer2.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
		    				btn_answer3.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));
		    				btn_answer4.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_answer_normal));

		    				// both players propose a question id; the smaller one is shown
		    				mRandomQuestionId = qManager.GenerateRandomId();
		    				// Uses the same smaller-id rule as onRealTimeMessageReceived. If the
		    				// partner's proposal is already here the question is shown now;
		    				// otherwise it appears when their id arrives. This side's id is sent
		    				// in both cases.
		    				if (pRandomQuestionId != -1) {
								if (mRandomQuestionId <= pRandomQuestionId ) {
					    			qManager.ShowQuestionById(act.getWindow().getDecorView(), mRandomQuestionId);
								} else {
					    			qManager.ShowQuestionById(act.getWindow().getDecorView(), pRandomQuestionId);
								}
						        if (dialogPreparingQuestion != null)
						        	dialogPreparingQuestion.dismiss();
		    					sendReliableMessageToPartner(mGenerator.QuestionIdMessage(mRandomQuestionId));
								pRandomQuestionId = -1;
								mRandomQuestionId = -1;
							}
		    				else {
		    					// The preparing dialog is skipped when a level has just ended,
		    					// because the result screen is shown instead.
		    					if (currQuestionNo % 10 != 0)
		    						dialogPreparingQuestion.show();

		    					sendReliableMessageToPartner(mGenerator.QuestionIdMessage(mRandomQuestionId));
		    				}
		    				
		    				// Every tenth question ends the level. btn_switch is hidden so the
		    				// result screen cannot be left except through btn_result.
		    				if (currQuestionNo % 10 == 0) {
		    					btn_switch.setVisibility(View.INVISIBLE);
		    					switchToScreen(R.id.screen_level_result);
		    					// For tr the number comes before the level word, as in "3. " plus
		    					// the word. Other languages put the word first.
		    					if (lang.equals("tr")) {
		    						tv_result_level.setText(Integer.toString(currLevel) + ". " + getResources().getString(R.string.level));
								} else {
			    					tv_result_level.setText(getResources().getString(R.string.level) + " " + Integer.toString(currLevel));
								}
		    					tv_chart_current.setText("%" + Integer.toString(currScore * 10));
		    					// The overall percentage uses integer division: 7 matches over 10
		    					// questions gives 70. chart_degree_total then turns 70 into 7 of
		    					// the chart's 10 units.
		    					tv_chart_total.setText("%" + Integer.toString(Math.round(totalScore * 100 / currQuestionNo)));

		    					int chart_degree_total = Math.round(totalScore * 100 / currQuestionNo) / 10;

		    					chart_current.removeSlices();
		    					chart_total.removeSlices();

		    					// Each chart starts as one transparent slice of value 10 and
		    					// animates to correct = score and fail = 10 - score. For example,
		    					// 6 matches animate to 6 and 4.
		    					PieSlice sliceCurrentEmpty = new PieSlice();
		    			        sliceCurrentEmpty.setColor(Color.parseColor("#00000000"));
		    			        sliceCurrentEmpty.setValue(10);
		    			        chart_current.addSlice(sliceCurrentEmpty);
		    			        sliceCurrentEmpty.setGoalValue(0);

		    					PieSlice sliceCurrentCorrect = new PieSlice();
		    			        sliceCurrentCorrect.setColor(Color.parseColor("#7FC6C3"));
		    			        sliceCurrentCorrect.setValue(0);
		    			        chart_current.addSlice(sliceCurrentCorrect);
		    			        sliceCurrentCorrect.setGoalValue(currScore);

		    			        PieSlice sliceCurrentFail = new PieSlice();
		    			        sliceCurrentFail.setColor(Color.parseColor("#ED6F70"));
		    			        sliceCurrentFail.setValue(0);
		    			        chart_current.addSlice(sliceCurrentFail);
		    			        sliceCurrentFail.setGoalValue(10 - currScore);

		    			        PieSlice sliceTotalEmpty = new PieSlice();
		    			        sliceTotalEmpty.setColor(Color.parseColor("#00000000"));
		    			        sliceTotalEmpty.setValue(10);
		    			        chart_total.addSlice(sliceTotalEmpty);
		    			        sliceTotalEmpty.setGoalValue(0);

		    					PieSlice sliceTotalCorrect = new PieSlice();
		    			        sliceTotalCorrect.setColor(Color.parseColor("#7FC6C3"));
		    			        sliceTotalCorrect.setValue(0);
		    			        chart_total.addSlice(sliceTotalCorrect);
		    			        sliceTotalCorrect.setGoalValue(chart_degree_total);

		    			        PieSlice sliceTotalFail = new PieSlice();
		    			        sliceTotalFail.setColor(Color.parseColor("#ED6F70"));
		    			        sliceTotalFail.setValue(0);
		    			        chart_total.addSlice(sliceTotalFail);
		    			        sliceTotalFail.setGoalValue(10 - chart_degree_total);

		    			        chart_current.setDuration(1000);
		    			        chart_current.setInterpolator(new AccelerateDecelerateInterpolator());
		    			        chart_current.animateToGoalValues();
		    			        chart_total.setDuration(1000);
		    			        chart_total.setInterpolator(new AccelerateDecelerateInterpolator());
		    			        chart_total.animateToGoalValues();

		    			        // the level counts as completed when at least half of all answers matched
		    			        if (totalScore <= 0 || currQuestionNo / (float)totalScore  > 2) {
			    					btn_result.setText(getResources().getString(R.string.try_again));
			    					tv_result_text.setText(getResources().getString(R.string.failed));
				    				currQuestionNo = 1;
		    			        } else {
			    			        // Completing level 5 or level 10 unlocks one achievement each.
			    			        if (currLevel == 5) {
										Games.Achievements.unlock(getApiClient(), "CgkI-9al1rsPEAIQBA");
									} else if (currLevel == 10) {
			    						Games.Achievements.unlock(getApiClient(), "CgkI-9al1rsPEAIQBQ");
									}
			    					if (lang.equals("tr")) {
				    					btn_result.setText(Integer.toString(currLevel+1) + ". " + getResources().getString(R.string.level));
									} else {
				    					btn_result.setText(getResources().getString(R.string.level) + " " + Integer.toString(currLevel+1));
									}
			    					tv_result_text.setText(getResources().getString(R.string.completed));
				    				currQuestionNo++;
		    			        }
		    			        // currLevel advances even on failure; the retry in btn_result or
		    			        // the level message later resets it to 1.
		    			        currLevel++;
		    			        currScore = 0;
		    			        progressbar_correct.setProgress(0);
		    			        progressbar_fail.setProgress(0);
		    				} else {
		    					currQuestionNo++;
		    				}
    					}
    				});
    			}
    		}
		});
		waitThread.start();
	}

	/**
	 * Frees the four profile bitmaps, stops the profile wait thread, saves chatCount and detaches
	 * drawables from the view tree before requesting a garbage collection.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (partnerProfileImageLarge != null && !partnerProfileImageLarge.isRecycled())
			partnerProfileImageLarge.recycle();

		if (partnerProfileImageSmall != null && !partnerProfileImageSmall.isRecycled())
			partnerProfileImageSmall.recycle();

		if (currentProfileImageLarge != null && !currentProfileImageLarge.isRecycled())
			currentProfileImageLarge.recycle();

		if (currentProfileImageSmall != null && !currentProfileImageSmall.isRecycled())
			currentProfileImageSmall.recycle();
		
		if (startingThread != null && !startingThread.isInterrupted()) {
			startingThread.interrupt();
			startingThread = null;
		}

		SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("chatCount", chatCount);
		editor.commit();
		
    	unbindDrawables(findViewById(R.id.RootView));
    	System.gc();
	}
	
	/**
	 * Runs after the partner profile has been handled. With two connected players it shows the
	 * game screen, creates the question and message helpers, proposes and sends the first question
	 * id using the smaller-id rule, and increments three achievements by one.
	 */
	private void startGame(Room room) {
		if (shouldStartGame(room)) {
			switchToScreen(R.id.screen_game);
			qManager = new QuestionManager(this.getApplicationContext(), questionFileName);
			mGenerator = new MessageGenerator();
			mRandomQuestionId = qManager.GenerateRandomId();
			if (pRandomQuestionId != -1) {
				if (mRandomQuestionId <= pRandomQuestionId ) {
	    			qManager.ShowQuestionById(act.getWindow().getDecorView(), mRandomQuestionId);
				} else {
	    			qManager.ShowQuestionById(act.getWindow().getDecorView(), pRandomQuestionId);
				}
		        if (dialogPreparingQuestion != null)
		        	dialogPreparingQuestion.dismiss();

				sendReliableMessageToPartner(mGenerator.QuestionIdMessage(mRandomQuestionId));

				pRandomQuestionId = -1;
				mRandomQuestionId = -1;
			} else {
				// If the partner's id has not arrived, the preparing dialog stays up until their
				// question message is received.
				dialogPreparingQuestion.show();
				sendReliableMessageToPartner(mGenerator.QuestionIdMessage(mRandomQuestionId));
			}

			tv_partner_profile_status.setText(getResources().getString(R.string.partner_in_game));
			Games.Achievements.increment(getApiClient(), "CgkI-9al1rsPEAIQAQ", 1);
			Games.Achievements.increment(getApiClient(), "CgkI-9al1rsPEAIQAg", 1);
			Games.Achievements.increment(getApiClient(), "CgkI-9al1rsPEAIQAw", 1);
		}
	}

	/**
	 * Closes every waiting dialog and shows the leave popup, so the player can only leave. It does
	 * nothing while two players are still connected.
	 */
	private void endGame(Room room) {
		if (shouldEndGame(room)) {
			if (dialogPreparingQuestion != null)
				dialogPreparingQuestion.dismiss();

			if (dialogConnecting != null)
				dialogConnecting.dismiss();

			if (dialogWaitingForPartner != null)
				dialogWaitingForPartner.dismiss();

			findViewById(R.id.screen_leave_popup).setVisibility(View.VISIBLE);
		}
	}

    /**
     * Credits a pack. Item 0 adds 10 or 50 profile reveals and immediately spends one to show the
     * current partner, for example 0 + 10 - 1 = 9 left. Item 1 adds 50 or 100 chat messages. The
     * new count is saved, a toast appears only when isAlert is set, and the pending purchase
     * selection is cleared.
     */
    private void OnCompletedPurchase(int purchasedItem, int purchasedSubItem, boolean isAlert) {
		if (purchasedItem == 0) {
			if (purchasedSubItem == 1)
				profilerCount += 10;
			else if (purchasedSubItem == 2)
				profilerCount += 50;
			
	        profilerCount--;
	        
			if (partnerProfileName != null) {
		    	tv_partner_profile_name.setText(partnerProfileName);
			 	tv_partner_waiting_name.setText(partnerProfileName);
			}

			if (partnerProfileImageSmall != null)
			 	iv_partner_profile_image.setImageBitmap(partnerProfileImageSmall);
			
			if (partnerProfileImageLarge != null)
			 	iv_partner_waiting_image.setImageBitmap(partnerProfileImageLarge);

			tv_partner_profile_status.setVisibility(View.VISIBLE);
			SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("profilerCount", profilerCount);
			editor.commit();
			if (isAlert)
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.purchase_completed_profiler), Toast.LENGTH_SHORT).show();
		} else if (purchasedItem == 1) {
			if (purchasedSubItem == 1)
				chatCount += 50;
			else if (purchasedSubItem == 2)
				chatCount += 100;
			
			SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("chatCount", chatCount);
			editor.commit();
			if (isAlert)
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.purchase_completed_chat), Toast.LENGTH_SHORT).show();
		}
		
		this.purchasingItem = -1;
		this.purchasingSubItem = -1;
    }

	/**
	 * Maps purchasingItem and purchasingSubItem to a SKU and starts the billing flow with
	 * RC_PURCHASE; any other combination does nothing. An IllegalStateException from the helper
	 * clears the selection and shows a failure toast.
	 */
	private void purchaseItem() {
		try {
		    if (purchasingItem == 0) {
				if (purchasingSubItem == 1)
			        purchaseHelper.launchPurchaseFlow(act, SKU_PROFILER1, RC_PURCHASE, mPurchaseFinishedListener,"");
				else if (purchasingSubItem == 2)
			        purchaseHelper.launchPurchaseFlow(act, SKU_PROFILER2, RC_PURCHASE, mPurchaseFinishedListener,"");
			} else if (purchasingItem == 1) {
				if (purchasingSubItem == 1)
			        purchaseHelper.launchPurchaseFlow(act, SKU_CHAT1, RC_PURCHASE, mPurchaseFinishedListener,"");
				else if (purchasingSubItem == 2)
			        purchaseHelper.launchPurchaseFlow(act, SKU_CHAT2, RC_PURCHASE, mPurchaseFinishedListener,"");
			}
		} catch(IllegalStateException ex) {
			this.purchasingItem = -1;
			this.purchasingSubItem = -1;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
			return;
		}
    }
	
	@Override
	protected void onResume() {
	  	super.onResume();

	  	// Reapplies the saved language, since it may have changed in another screen while this one
	  	// was paused.
	  	lang = getSharedPreferences("settings", Context.MODE_PRIVATE).
								getString("lang", "en");
	  	
	  	Locale mLocale = new Locale(lang);
	  	Locale.setDefault(mLocale);
	  	
	  	Configuration mConfig = new Configuration();
	  	mConfig.locale = mLocale;
	  	
	  	getBaseContext().getResources().updateConfiguration(mConfig, getBaseContext().getResources().getDisplayMetrics());
	  	
		// Music restarts only if sound is on and the player had paused it.
		if (isSoundOn && MusicManager.isMusicPaused)
			MusicManager.start(this.getApplicationContext(), 0);
		
	    // Missing, outdated or disabled Google Play services bring up the library's error dialog.
	    // Other error codes are not reported here.
	    int errCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (errCode == ConnectionResult.SERVICE_MISSING
	            || errCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
	            || errCode == ConnectionResult.SERVICE_DISABLED) {
	        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
	                errCode, this, 1);
	        if (dialog != null) {
	            dialog.show();
	        }
	    }
		
		vunglePub.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (isSoundOn && willMusicStop)
			MusicManager.pause();
		
		// Pause is forwarded to the ad SDK after the music decision.
		vunglePub.onPause();
	}
	
    /**
     * Walks the view tree depth first, clearing each background's callback and then removing each
     * group's children. AdapterView subclasses such as ListView throw
     * UnsupportedOperationException from removeAllViews, and that exception is caught so the walk
     * continues.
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
	 * Called when we receive an invitation to play a game. We react by showing
	 * that to the user.
	 */
	@Override
	public void onInvitationReceived(Invitation invt) {
		// We got an invitation to play a game! So, store it in
		// mIncomingInvitationId
		// and show the popup on the screen.
		if (mCurScreen == R.id.screen_game_selection) {
			// Invitations pop up only while the player is on the selection screen and are ignored
			// during a game. The id is stored for the accept button.
			String invitation_details = invt.getInviter().getDisplayName() + " " + getResources().getString(R.string.Message_Invited);
			tv_invitation_details.setText(invitation_details);
			findViewById(R.id.invitation_popup).setVisibility(View.VISIBLE);
			mIncomingInvitationId = invt.getInvitationId();
		}
	}

	@Override
	public void onInvitationRemoved(String invitationId) {

	}
	
	/**
	 * Downloads the partner's photo off the UI thread, then on the UI thread decides whether a
	 * reveal can be spent and starts the game.
	 */
	public class backgroundTasks extends AsyncTask<Void, Void, Void> {
		  @Override
		  protected void onPreExecute() {
		  }
		  
		  @Override
		  protected Void doInBackground(Void... args) {
			  String profile_image_url_local = partnerProfileImageUrl;
				
			if(profile_image_url_local != null){

			    BitmapDrawable sampleBd = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_profile_empty_large);
			    int sampleWidth = sampleBd.getBitmap().getWidth();
			    
			    BitmapDrawable sampleBdSmall = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_profile_empty_small);
			    int sampleWidthSmall = sampleBdSmall.getBitmap().getWidth();

			    final float scale = getResources().getDisplayMetrics().density;
			    int borderSizeFromDip = (int) (1 * scale + 0.5f);
			    
			    // Two sizes are requested by appending ?sz=, each the placeholder's width minus a
			    // 1 dp border. For example, density 2 gives a border of (int)(2.5) = 2 px, so a
			    // 200 px placeholder asks for 198.
			    String profile_image_small_url = profile_image_url_local + "?sz=" + Integer.toString(sampleWidthSmall - borderSizeFromDip);
			    profile_image_url_local += "?sz=" + Integer.toString(sampleWidth - borderSizeFromDip);
			    
			    
	            CircularBitmapGenerator cbg = new CircularBitmapGenerator();
	            
				// Download errors are swallowed. The bitmap field then keeps its old value, which
				// is null after resetVars, and the placeholder stays.
				try {
					URL url = new URL(profile_image_url_local);
		            InputStream input = url.openStream();
		            try {
		            	Bitmap profile_image_original = BitmapFactory.decodeStream(input);
	                	// The circular copy with its border is kept and the decoded original is
	                	// recycled.
	                	partnerProfileImageLarge = cbg.getCircularBitmapWithBorder(profile_image_original, borderSizeFromDip);
	                	profile_image_original.recycle();
		            } finally {
		               input.close();
		            }
				} catch (MalformedURLException ex) {

				} catch (IOException ex) {

				}

				try {
					URL url = new URL(profile_image_small_url);
		            InputStream input = url.openStream();
		            try {
		            	Bitmap profile_image_original = BitmapFactory.decodeStream(input);
	                	partnerProfileImageSmall = cbg.getCircularBitmapWithBorder(profile_image_original, borderSizeFromDip);
	                	profile_image_original.recycle();
		            } finally {
		               input.close();
		            }
				} catch (MalformedURLException ex) {

				} catch (IOException ex) {

				}
			}
			
			
			  return null;
		  }

		  @Override
		  protected void onPostExecute(Void result) {
              // With a reveal left, one is spent and saved, the partner's name and pictures
              // appear, and the game starts after a 2-second countdown so the profile can be seen.
              // With none left, a purchase hint replaces the name and the game starts at once.
              if (profilerCount > 0) {
            	  profilerCount--;
					isShowingProfile = true;
					    	
					if (partnerProfileName != null) {
						tv_partner_profile_name.setText(partnerProfileName);
						tv_partner_waiting_name.setText(partnerProfileName);
					}
			
					if (partnerProfileImageSmall != null)
						iv_partner_profile_image.setImageBitmap(partnerProfileImageSmall);
					
					if (partnerProfileImageLarge != null)
						iv_partner_waiting_image.setImageBitmap(partnerProfileImageLarge);
			
					tv_partner_profile_status.setVisibility(View.VISIBLE);
					CountDownTimer countDown = new CountDownTimer(2000, 1000) {
			            public void onTick(long millisUntilFinished) {
			            }
			            public void onFinish() {
			            	startGame(mRoom);
			            }
			        };
			        countDown.start();
            	  
					SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("profilerCount", profilerCount);
					editor.commit();
              }
              else {
            	  	tv_partner_profile_name.setText(getResources().getString(R.string.profiler_desc_in_game));
					tv_partner_profile_status.setVisibility(View.GONE);
            	    startGame(mRoom);
              }
		  }
	}
}
