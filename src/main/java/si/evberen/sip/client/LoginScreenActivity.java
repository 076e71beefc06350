/*
 * Logs the user in by checking the entered credentials against an IDMS server, then configures SIP
 * accounts and starts their registration through the shared Engine. A login click saves the
 * credentials, checks connectivity, restarts the engine and runs a ThreadedIdmsRequest. Its
 * callback either shows an error or continues through account selection, the version check in
 * checkUpdate, optional VPN start-up in doSipRegister and the tunnel setup in doSipRegister2. A
 * broadcast receiver registered in onCreate handles registration events: success finishes the
 * activity with RESULT_OK, a transport error retries once with swapped transports, and an
 * unregistration with code 903 after a tunnel-less attempt retries through the tunnel. The fields
 * result, accountCollection and sipServiceCollection are filled by the IDMS callback, and the
 * later steps read them, so those steps only work after it has run.
 */
package si.evberen.sip.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.events.NgnEventArgs;
import org.fenvavia.ngn.events.NgnRegistrationEventArgs;
import org.fenvavia.ngn.services.INgnSipService;

import si.evberen.sip.client.contacts.NativeContacts;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.dialogs.SipAccountSelectorDialogFragment;
import si.evberen.sip.client.fragments.SlidingMenuFragment;
import si.evberen.sip.client.http.PublicIp;
import si.evberen.sip.client.idms.ThreadedIdmsRequest;
import si.evberen.sip.client.listener.OnFindPublicIpListener;
import si.evberen.sip.client.listener.OnSipAccoundSelectorButtonClick;
import si.evberen.sip.client.util.StringUtils;

public class LoginScreenActivity extends FragmentActivity implements  OnSipAccoundSelectorButtonClick{

	
	private EditText etUsername;
	private EditText etPassword;
	private Button btRegister;
	private ProgressBar progressBarRegister;
	/**
	 * Shown only by auto-login on resume; every path through enableLoginButton and onStop
	 * dismisses it.
	 */
	private ProgressDialog proDialog;
	private Switch swMobile;
	private Animation textAlphaAnimation;
	private TextView tvMobile;
	private TextView tvMobileDescription;
	private View layoutRootView;
	private View autoLoginView;
	/**
	 * Captured on each login click; REGISTRATION_OK is ignored while this is still null, so a
	 * registration event before any click never finishes the activity.
	 */
	private NetworkInfo currentNetworkInfo;
	/**
	 * General account returned by the IDMS request; doSipRegister2 adds tunnel settings to it and
	 * saves it as the general preferences.
	 */
	private GeneralAccount result;
	private GeneralAccount generalAccount;
	private boolean isTablet;
	/**
	 * Accounts returned by the IDMS request; after selection, the account at index 0 is the one
	 * configured and registered.
	 */
	private List<Account> accountCollection;
	/**
	 * Kept index-parallel to accountCollection: the account selector removes the same index from
	 * both lists.
	 */
	private List<INgnSipService> sipServiceCollection;
	public static Context context;
	/**
	 * Set in onCreate; showAlertMessage attaches its croutons to this activity.
	 */
	public static Activity activity;
	private BroadcastReceiver sipReceiver;
	/**
	 * Set by doSipRegister2; when true, an unregistration with code 903 triggers a retry through
	 * the tunnel instead of an error message.
	 */
	private boolean registeredWithoutTunnel = false;
	/**
	 * Suppresses the 903 error message while a tunnel retry is under way; cleared on
	 * REGISTRATION_OK.
	 */
	private boolean switchingToTunnel = false;
	/**
	 * Static, so it outlives one activity instance; it allows only one transport swap until a
	 * successful registration resets it.
	 */
	private static boolean hasRegistrationRetried = false;
	private static final String TAG = LoginScreenActivity.class.getCanonicalName();
	
	private final Engine engine = Engine.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		activity = this;
		
		layoutRootView = findViewById(android.R.id.content);
		
		// Preferences are read before setContentView so the stored locale applies to the inflated
		// layout.
		generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		EvberenSipClient.setLocale(LoginScreenActivity.this, generalAccount.getLocaleCode(), false);
		
		getWindow().getAttributes().windowAnimations = R.style.Fade;
		setContentView(R.layout.activity_login_screen);
		
		textAlphaAnimation = new AlphaAnimation(0.3f, 1.0f);
		textAlphaAnimation.setDuration(200);
		textAlphaAnimation.setStartOffset(0);
		textAlphaAnimation.setRepeatMode(Animation.REVERSE);
		textAlphaAnimation.setRepeatCount(Animation.INFINITE);

		isTablet = getResources().getBoolean(R.bool.isTablet);
		if (!isTablet){
			// Non-tablet layouts are locked to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Intent serviceIntent = new Intent(LoginScreenActivity.this, MainService.class);
    	// The main service and the engine are stopped so login always starts from an unregistered
    	// state.
    	stopService(serviceIntent);
		engine.stop();

		TextView tvEnableMobileText = (TextView)findViewById(R.id.enableMobileText);
		EvberenSipClient.setTypeface(tvEnableMobileText);
		etUsername = (EditText) findViewById(R.id.editUsername);
		EvberenSipClient.setTypeface(etUsername);
		etUsername.setText(generalAccount.getDmsUserName());
		etPassword = (EditText) findViewById(R.id.editPassword);
		EvberenSipClient.setTypeface(etPassword);
		etPassword.setText(generalAccount.getDmsPassword());
		btRegister = (Button) findViewById(R.id.saveCredentials);
		progressBarRegister = (ProgressBar) findViewById(R.id.progressBarSaveCredentials);
		EvberenSipClient.setTypeface(btRegister);
		swMobile = (Switch) findViewById(R.id.enableMobile);
		EvberenSipClient.setTypeface(swMobile);
		swMobile.setChecked(generalAccount.isMobileAllowed());
		tvMobile = (TextView)findViewById(R.id.enableMobileText);
		tvMobileDescription = (TextView)findViewById(R.id.cellular_data_description);
	
		// The switch is then forced on and hidden with its labels, so each click saves mobile use
		// and 3G as allowed, and the mobile-network check below never rejects.
		swMobile.setChecked(true);
		swMobile.setVisibility(View.GONE);
		tvMobile.setVisibility(View.GONE);
		tvMobileDescription.setVisibility(View.GONE);
	
		LoginScreenLinksUtils.init(LoginScreenActivity.this, layoutRootView);
		
		btRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Disabled at once so a second tap cannot start a parallel login; every failure
				// path re-enables it through enableLoginButton.
				btRegister.setEnabled(false);
				btRegister.setClickable(false);
				if (etUsername.getText().toString().equals("") || etPassword.getText().toString().equals("")) {
					showAlertMessage(getString(R.string.credentialsmissing_toast), Style.ALERT);
					enableLoginButton();
				} else {
					// A different user name clears the stored license, so the request below is
					// sent with an empty license rather than the previous user's.
					if(!etUsername.getText().toString().equals(generalAccount.getDmsUserName())){
						generalAccount.setLicense("");
					}
					generalAccount.setDmsUserName(etUsername.getText().toString());
					generalAccount.setDmsPassword(etPassword.getText().toString());
					generalAccount.setMobileAllowed(swMobile.isChecked());
					generalAccount.setNetworkUse3G(swMobile.isChecked());
					// Saved before the network check, so the typed credentials persist even when
					// this login attempt fails.
					EvberenSipClient.saveGeneralAccountPreferences(generalAccount, GeneralAccount.getPreferencesTag(1));
					
					currentNetworkInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();
					progressBarRegister.setVisibility(View.VISIBLE);
					
					// No active network at all is reported as no connection.
					if (currentNetworkInfo == null) {
						progressBarRegister.setVisibility(View.INVISIBLE);
						showAlertMessage(getString(R.string.noconnection_toast), Style.INFO);
						enableLoginButton();
					} else if(currentNetworkInfo.getTypeName().equals("mobile") && !generalAccount.isMobileAllowed()){
						progressBarRegister.setVisibility(View.INVISIBLE);
						showAlertMessage(getString(R.string.mobilenetworknotallowed_toast), Style.INFO);
						enableLoginButton();
					} else {
						if(engine.isStarted()) {
							engine.stop();
						}
						
						// The engine must start before the IDMS request, since success later hands
						// its SIP services to this engine.
						if (!engine.start()) {
							progressBarRegister.setVisibility(View.INVISIBLE);
							showAlertMessage("SIP registration error, check your network connection and try again.", Style.INFO);
							enableLoginButton();
						}else{
							//start success
							HockeyApp.sendRegistrationEvent(generalAccount.isTsmTunelEnabled()? "true":"false");
							
							// Uses the typed credentials and the license that may have been
							// cleared above.
							final ThreadedIdmsRequest tReq = new ThreadedIdmsRequest(EvberenSipClient.getIdmsServerAddress(), etUsername.getText().toString(), etPassword.getText().toString(), 
								generalAccount.getLicense());
							
							tReq.start(new Runnable() {
								@Override
								public void run() {
									result = tReq.getGeneralResults();
									// Read from a static holder on the request class, not from the
									// request instance.
									accountCollection = ThreadedIdmsRequest.getResultsCollection();
									// With a null result none of the branches runs, so the
									// progress bar and the disabled button stay as they are.
									if (result != null) {
										// Codes 1 to 7 are failures; each hides the progress bar,
										// shows a crouton and re-enables login, and all but code 1
										// also report the failure with its code and server text.
										// Any other code counts as success.
										if(result.getDmsErrorCode() == 3){ //not found
											progressBarRegister.setVisibility(View.INVISIBLE);
											Toast.makeText(LoginScreenActivity.this, getString(R.string.idms_not_found), Toast.LENGTH_LONG).show();
											showAlertMessage(getString(R.string.idms_not_found), Style.ALERT);
											enableLoginButton();
											HockeyApp.sendFailureMsg(HockeyApp.registerLabel, Integer.toString(result.getDmsErrorCode()), result.getDmsErrorString());
										}else if(result.getDmsErrorCode() == 1){ //credentials not ok
											progressBarRegister.setVisibility(View.INVISIBLE);
										
											showAlertMessage(getString(R.string.credentialswrong_dialog), Style.ALERT);
										
											enableLoginButton();
										}else if(result.getDmsErrorCode() == 2){ //license bad
											progressBarRegister.setVisibility(View.INVISIBLE);
										
											showAlertMessage(getString(R.string.licensewrong_dialog), Style.ALERT);
											enableLoginButton();
											HockeyApp.sendFailureMsg(HockeyApp.registerLabel, Integer.toString(result.getDmsErrorCode()), result.getDmsErrorString());
										}else if(result.getDmsErrorCode() == 4){ // unknown error
										
											progressBarRegister.setVisibility(View.INVISIBLE);
											showAlertMessage(getString(R.string.idms_unknown_error), Style.ALERT);
											enableLoginButton();
											HockeyApp.sendFailureMsg(HockeyApp.registerLabel, Integer.toString(result.getDmsErrorCode()), result.getDmsErrorString());
										}else if(result.getDmsErrorCode() == 5){ // offline
									
											progressBarRegister.setVisibility(View.INVISIBLE);
											showAlertMessage(getString(R.string.offline_notification), Style.ALERT);
											enableLoginButton();
											HockeyApp.sendFailureMsg(HockeyApp.registerLabel, Integer.toString(result.getDmsErrorCode()), result.getDmsErrorString());
										}else if(result.getDmsErrorCode() == 6){
									
											progressBarRegister.setVisibility(View.INVISIBLE);
											showAlertMessage(result.getDmsErrorString(), Style.ALERT);
											enableLoginButton();
											HockeyApp.sendFailureMsg(HockeyApp.registerLabel, Integer.toString(result.getDmsErrorCode()), result.getDmsErrorString());
										}else if(result.getDmsErrorCode() == 7){
									
											progressBarRegister.setVisibility(View.INVISIBLE);
											showAlertMessage(result.getDmsErrorString(), Style.ALERT);
											enableLoginButton();
											HockeyApp.sendFailureMsg(HockeyApp.registerLabel, Integer.toString(result.getDmsErrorCode()), result.getDmsErrorString());
										}else{
											HockeyApp.sendSuccessMsg(HockeyApp.registerLabel);
											// Marks a completed login, which lets autoLogin repeat
											// it on later resumes.
											EvberenSipClient.setUserRegistrationState(true);
										
											// The typed values are copied onto result because
											// doSipRegister2 saves result over the general
											// preferences.
											result.setDmsUserName(etUsername.getText().toString());
											result.setDmsPassword(etPassword.getText().toString());
											result.setMobileAllowed(swMobile.isChecked());
											sipServiceCollection = tReq.getSipServiceCollection();
										
											// Exactly two accounts open the selector, which lists
											// their display names in list order; any other count
											// goes straight to checkUpdate, which then uses the
											// account at index 0.
											if(accountCollection.size() == 2) {
												CharSequence[] numbers = new CharSequence[2];
									    		int index = 0;
									    		for(Account account : accountCollection){
									    			numbers[index] = account.getDisplayName();
									    			index++;
									    		}
									    		Bundle bundle = new Bundle();
									    		bundle.putCharSequenceArray("incNumbers", numbers);
									    		showSipAccountSelectorDialog(bundle);
											} else {
												checkUpdate();
											}
										}
									}
								}
							});
						}
					}
				}
			}
		});
		
		//broadcast handler
		sipReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();

				// Registration Event
				if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
					NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						Log.e(TAG, "Invalid event args");
						return;
					}

					// Fresh copy from preferences; this local list shadows the field, which the
					// transport branch later replaces with it.
					List<Account> accountCollection = EvberenSipClient.getAllAccountPreferences();
					switch (args.getEventType()) {
						case REGISTRATION_OK:
							if (currentNetworkInfo != null) {
								// The number taken from the default identity marks the first
								// account with that user name as registered.
								setAccountRegisterStatus(StringUtils.getNumberFromImpu(args.getDefaultIdentity()), true);
	
								HockeyApp.setNetworkType(currentNetworkInfo.getTypeName());
								org.fenvavia.ngn.HockeyApp.setNetworkType(currentNetworkInfo.getTypeName());
	
								// Only the exact type name "WIFI" selects the Wi-Fi notification;
								// any other type shows the mobile one.
								if (currentNetworkInfo.getTypeName().equals("WIFI"))
									engine.showAppNotif(R.drawable.presence_online, getString(R.string.wifi_notification));
								else
									engine.showAppNotif(R.drawable.presence_online, getString(R.string.mobile_notification));

								LoginScreenActivity.hasRegistrationRetried = false;
								Presence.getInstance();
								// The caller receives RESULT_OK, and the activity closes without a
								// transition animation.
								LoginScreenActivity.this.setResult(RESULT_OK, getIntent());
								progressBarRegister.setVisibility(View.INVISIBLE);
								switchingToTunnel = false;
								finish();
								overridePendingTransition(0, 0);
							}
							break;
						case REGISTRATION_NOK:
							progressBarRegister.setVisibility(View.INVISIBLE);
							// The phrase is matched in lower case, and the swap is attempted only
							// while no retry has yet run.
							if (args.getPhrase().toLowerCase( Locale.getDefault() ).contains("transport error.") && !LoginScreenActivity.hasRegistrationRetried) {
								// transport error: try switching from UDP to TCP or TCP to UDP
								String newTransport;
								
								for (int i = 0; i < accountCollection.size(); i++ ) {
									String transport = accountCollection.get(i).getSipTransport();
									// Accounts with an empty transport keep it; "udp" in any case
									// becomes "TCP", and any other value becomes "UDP", e.g. "TCP"
									// becomes "UDP".
									if (!transport.isEmpty()) {
										if (transport.toLowerCase(Locale.getDefault()).equals("udp")) {
											newTransport = "TCP";
										} else {
											newTransport = "UDP";
										}
										accountCollection.get(i).setSipTransport(newTransport);
									}
								}
								EvberenSipClient.saveAllAccountPreferences(accountCollection);
								// setAccountRegisterStatus saves the activity's list, so it takes the swap too.
								LoginScreenActivity.this.accountCollection = accountCollection;
								
								GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
								String transport = generalAccount.getSipTransport();
								
								if (!transport.isEmpty()) {
									newTransport = (transport.toLowerCase(Locale.getDefault()).equals("udp")) ? "TCP" : "UDP";
									generalAccount.setSipTransport(newTransport);
								}
								
								EvberenSipClient.saveGeneralAccountPreferences(generalAccount, GeneralAccount.getPreferencesTag(1));
								
								// restart engine
								engine.stop();
								engine.start();
								
								if (!engine.sendMultipleRegister()) {
									progressBarRegister.setVisibility(View.INVISIBLE);
									showAlertMessage(getString(R.string.noconnection_toast), Style.ALERT);
								}
								// Set after the first swap whatever its outcome, so a second
								// transport error only hides the progress bar.
								LoginScreenActivity.hasRegistrationRetried = true;
							}
							break;
						case UNREGISTRATION_OK:
							setAccountRegisterStatus(StringUtils.getNumberFromImpu(args.getDefaultIdentity()), false);
							progressBarRegister.setVisibility(View.INVISIBLE);
							// Code 903 after a tunnel-less registration starts the tunnel retry;
							// otherwise it shows the terminated message unless a tunnel retry is
							// already running.
							if(args.getSipCode() == 903){
								if(registeredWithoutTunnel){
									switchingToTunnel = true;
									registerWithTunnel();
								}else{
									if(!switchingToTunnel){
										showAlertMessage(getString(R.string.dialog_terminated), Style.ALERT);
										enableLoginButton();
									}
								}
							} else if(args.getSipCode() == 404) {
								showAlertMessage(args.getPhrase(), Style.ALERT);
								enableLoginButton();
							} else {
								// Other codes prefer the parsed Reason text: two known reasons map
								// to localized messages, any other is shown as parsed, and an
								// empty reason falls back to the SIP phrase.
								String errorReason = args.getErrorReason();
								String errorMessage;
							
								if (TextUtils.isEmpty(errorReason)) {
									errorMessage = args.getPhrase();
								
								} else if (StringUtils.parseSipReasonErrorMessage(errorReason).equalsIgnoreCase("Wrong Terminal IP")) {
									errorMessage = getString(R.string.wrong_terminal_id_error_message);
								
								} else if (StringUtils.parseSipReasonErrorMessage(errorReason).equalsIgnoreCase("Wrong MAD")) {
									errorMessage = String.format(getString(R.string.internal_error), "TSM");
								} else {
									errorMessage = StringUtils.parseSipReasonErrorMessage(errorReason);
								}
								
								showAlertMessage(errorMessage, Style.ALERT);
								enableLoginButton();
							}
							break;
					}
				}
			}
		};
		
		//register action
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(sipReceiver, intentFilter);
	
		// import native contacts
		new NativeContacts(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		HockeyApp.sendShowScreen("Login");
		// Runs on every resume, so returning to the screen after a completed login logs in again.
		autoLogin();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Dismisses the auto-login dialog once the activity is no longer visible.
		hideAutoLoginProgressBar();
	}

	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}	
	
	public void onBackPressed() {
		// Back always returns RESULT_CANCELED to the caller and closes the screen.
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		unregisterReceiver(sipReceiver);
	}

	private void showAlertMessage(String message, Style style) {
		// Queued croutons are cancelled first, so only the newest message is shown, for 5000 ms.
		Crouton.cancelAllCroutons();
		Crouton.makeText(
			      activity,
			      message,
			      style)
			      .setConfiguration(new Configuration.Builder()
			        .setDuration(5000)
			        .build())
			      .show();
	}
	
	/**
	 * Also closes the auto-login dialog, so each failure path that re-enables login ends
	 * auto-login too.
	 */
	private void enableLoginButton() {
		btRegister.setEnabled(true);
		btRegister.setClickable(true);
		hideAutoLoginProgressBar();
	}

	public void showSipAccountSelectorDialog(Bundle bundle) {
		// The user's choice comes back through onSipAccountSelectorButtonClick.
		SipAccountSelectorDialogFragment sasdFrag = new SipAccountSelectorDialogFragment(); //create new fragment
		sasdFrag.setArguments(bundle); //set fragment attributes and pass arguments to fragment
		sasdFrag.show(getSupportFragmentManager(), ""); //show the fragment
	}

	private void autoLogin() {
		// The enabled check stops a second login while one is running; a stored successful login
		// triggers a simulated click through the normal handler.
		if (btRegister.isEnabled() && EvberenSipClient.getUserRegistrationState()) {
			showAutoLoginProgressBar();
			btRegister.performClick();
		}
	}
	
	private void showAutoLoginProgressBar() {
		// Shown with empty texts, then its content is replaced by the custom progress layout.
		proDialog = ProgressDialog.show(LoginScreenActivity.this, "", "");
		proDialog.setContentView(R.layout.progress_dialog);
	}
	
	private void hideAutoLoginProgressBar() {
		if (proDialog != null && proDialog.isShowing())
			proDialog.dismiss();
	}

	@Override
	public void onSipAccountSelectorButtonClick(int buttonId, int which) {
		// Cancel ends this login attempt and re-enables the button without registering.
		if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
			progressBarRegister.setVisibility(View.INVISIBLE);
			enableLoginButton();
		} else if (buttonId == DialogInterface.BUTTON_POSITIVE) {
			// The chosen account is kept at index 0 by removing the other one from both lists;
			// e.g. which = 1 removes index 0, so the second account becomes index 0. Any other
			// value leaves both lists unchanged.
			switch (which) {
				case 0:
					accountCollection.remove(1);
					sipServiceCollection.remove(1);
					break;
				case 1:
					accountCollection.remove(0);
					sipServiceCollection.remove(0);
					break;
				default:
					break;
			}
			checkUpdate();
			// The selected index is stored after checkUpdate has started the rest of the login.
			EvberenSipClient.SIP_ACCOUNT_SELECTED = which;
		}
	}
	
	/**
	 * Starts the VPN service when the first account asks for a VPN tunnel and waits for it on a
	 * background thread; otherwise it registers directly.
	 */
	private void doSipRegister(){
		if(accountCollection.get(0).isVpnTunelEnabled()){
			
			final Intent vpnService = new Intent(LoginScreenActivity.this, VPNManager.class);
			vpnService.putExtra("url", accountCollection.get(0).getVpnTunelUrl());
			vpnService.putExtra("username",etUsername.getText().toString());
			vpnService.putExtra("password",etPassword.getText().toString());
			startService(vpnService);
			
			new Thread(new Runnable() {
		        public void run() {
		        	// Polls once a second, so the connection gets about 20 seconds. An interface
		        	// enumeration error (null) also ends the wait, with countVPN not yet below zero,
		        	// so registration proceeds.
		        	int countVPN = 20;
		        	while(true){
		        		try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
		        		
		    			Boolean vpnState = isVpnConnected();
		    			if(vpnState != null){
		    				if(vpnState){
		    					break;
		    				}
		    				// Each poll without a tunnel lowers countVPN; on the 21st such poll it
		    				// is 0, drops to -1 and breaks, which is the only way to reach the
		    				// timeout branch below.
		    				if(countVPN <= 0){
		    					countVPN--;
		    					break;
		    				}
		    				countVPN--;
		    			}else{
		    				break;
		    			}
		        	}
		        	
		        	if(countVPN < 0){
		        		// Posted to the main looper because it touches views; the timeout stops
		        		// the VPN service and ends the login.
		        		new Handler(Looper.getMainLooper()).post(new Runnable() {
		        			public void run() {
				        		LoginScreenActivity.this.stopService(vpnService);
				        		progressBarRegister.setVisibility(View.INVISIBLE);
	                            showAlertMessage(getString(R.string.dialog_terminated), Style.ALERT);
					   	   		enableLoginButton();
		        		   	}
		        		});
		        	}else{
		                new Handler(Looper.getMainLooper()).post(new Runnable() {
		  	         		public void run() {  
		  	         			doSipRegister2();
		                	}
		                });
		        	}
		        }
			}).start();
			
		} else {
			doSipRegister2();
		}

	}
	
	/**
	 * Copies the first account's tunnel settings into result, chooses tunnel-less or backup-tunnel
	 * registration, starts the SIP services, saves both preference sets and then sends
	 * registration; it returns true on every path.
	 */
	private boolean doSipRegister2(){
		
		result.setTsmTunelEnabled(accountCollection.get(0).isTsmTunelEnabled());
		result.setTsmTunelPort(accountCollection.get(0).getTsmTunelPort());
		result.setTsmTunelIp(accountCollection.get(0).getTsmTunelIp());
		result.setTsmTunelRedundancy(accountCollection.get(0).getTsmTunelRedundancy());
		result.setTsmTunelTransportType(accountCollection.get(0).getTsmTunelTransportType());
		result.setTsmTunelServerIp(accountCollection.get(0).getTsmTunelServerIp());
		result.setTsmTunelIpBackup(accountCollection.get(0).getTsmTunelIpBackup());
		
		// Without a backup IP the tunnel IP is cleared and the tunnel flag keeps the account's
		// value.
		if(accountCollection.get(0).getTsmTunelIpBackup().equals("")){
			//no backup ip
			result.setTsmTunelIp("");
		} else { //backup ip available
			// When tunnel-less registration is allowed, the database answer for the current SSID
			// replaces the flag; if the lookup throws, the flag stays true.
			if(accountCollection.get(0).isRegistrationWithoutTunel() == true){
				DbAdapter dbAdapter = new DbAdapter();
				dbAdapter = dbAdapter.open();
				String ssid = EvberenSipClient.getNetworkSSID();
				try{
					boolean tmp = dbAdapter.tryRegisterWithoutTunnel(ssid);
					accountCollection.get(0).setRegistrationWithoutTunel(tmp);
					}catch(Exception e){
					//ignore
				}
				dbAdapter.close();
			}
		
			// Tunnel-less registration uses the non-tunnel realm and registrar in both result and
			// the account, and records the attempt for the 903 retry.
			if(accountCollection.get(0).isRegistrationWithoutTunel()){
				result.setTsmTunelIp("");
				result.setTsmTunelEnabled(false);
				result.setRegistrationWithoutTunel(true);
				accountCollection.get(0).setTsmTunelIp("");
				accountCollection.get(0).setTsmTunelEnabled(false);
				result.setSipRealm(accountCollection.get(0).getSipRealmNoTsm());
				result.setSipRegistrar(accountCollection.get(0).getSipRegistrarNoTsm());
				accountCollection.get(0).setSipRealm(accountCollection.get(0).getSipRealmNoTsm());
				accountCollection.get(0).setSipRegistrar(accountCollection.get(0).getSipRegistrarNoTsm());
				registeredWithoutTunnel=true;
			} else {
				// Tunnel registration uses the backup IP as tunnel IP and the trimmed tunnel
				// server IP as realm and registrar.
				String registrarIp = accountCollection.get(0).getTsmTunelServerIp(); //registrar ip
				result.setTsmTunelIp(accountCollection.get(0).getTsmTunelIpBackup()); //ip backup
				result.setTsmTunelEnabled(true);
				result.setRegistrationWithoutTunel(false);
				accountCollection.get(0).setTsmTunelIp(accountCollection.get(0).getTsmTunelIpBackup());
				accountCollection.get(0).setTsmTunelEnabled(true);
				result.setSipRealm(registrarIp.trim());
				result.setSipRegistrar(registrarIp.trim());
				accountCollection.get(0).setSipRealm(registrarIp.trim());
				accountCollection.get(0).setSipRegistrar(registrarIp.trim());
				registeredWithoutTunnel=false;
				}
		}
	
		// The SIP services and saved preferences must be in place before any REGISTER is sent.
		engine.setSipServiceCollection(sipServiceCollection);
		engine.startSipServiceCollection();
		EvberenSipClient.saveAllAccountPreferences(accountCollection);
		EvberenSipClient.saveGeneralAccountPreferences(result, GeneralAccount.getPreferencesTag(1));
			
		// Without a tunnel registration is sent at once; with a tunnel the public IP is looked up
		// first, and a null answer ends the login with an error.
		if(!result.isTsmTunelEnabled()){
			if (!engine.sendMultipleRegister()) {
				progressBarRegister.setVisibility(View.INVISIBLE);
				showAlertMessage(getString(R.string.noconnection_toast), Style.ALERT);
				enableLoginButton();
			}
		} else if(TextUtils.isEmpty("")){
			PublicIp publicIp = new PublicIp(new OnFindPublicIpListener(){
				@Override
				public void found(String text) {
					if(text == null){
						progressBarRegister.setVisibility(View.INVISIBLE);
						showAlertMessage(getString(R.string.public_ip_error), Style.ALERT);
						enableLoginButton();
					}else{
						//real IP found
						if (!engine.sendMultipleRegister()) {
							progressBarRegister.setVisibility(View.INVISIBLE);
							showAlertMessage(getString(R.string.noconnection_toast), Style.ALERT);
							enableLoginButton();
						}
					}
				}
				});
			publicIp.execute();
		} else {
			if (!engine.sendMultipleRegister()) {
				progressBarRegister.setVisibility(View.INVISIBLE);
				showAlertMessage(getString(R.string.noconnection_toast), Style.ALERT);
				enableLoginButton();
			}
		}
		return true;
	}
	
	/**
	 * Returns true if any interface that is up has "tun" in its name, false if none, and null if
	 * enumerating the interfaces throws.
	 */
	private Boolean isVpnConnected(){
		Boolean vpnState = null;
		
		try {
			boolean connected = false;
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if(networkInterface.isUp() && networkInterface.getName().contains("tun")){
					connected = true;
					break;
				}
			}
			
			vpnState = connected;
		} catch (Exception ex) {
		}

		return vpnState;
	}
	
	/**
	 * Restarts the engine, records the current SSID in the failure list on a background thread,
	 * and reruns doSipRegister with the tunnel-less flag cleared, so doSipRegister2 skips the
	 * database check and takes the tunnel branch.
	 */
	private void registerWithTunnel(){
		
		engine.stop();
		engine.start();
		
		// save network name in the failure list
		new Thread(new Runnable() {
				public void run() {
					String ssid = EvberenSipClient.getNetworkSSID();
						DbAdapter dbAdapter = new DbAdapter();
						dbAdapter.open();
						dbAdapter.insertNetworkInFailureList(ssid);
						dbAdapter.close();
					}
				}).start();
		
		accountCollection.get(0).setRegistrationWithoutTunel(false);
		progressBarRegister.setVisibility(View.VISIBLE);
	
		doSipRegister();
	}
	
	private void setAccountRegisterStatus(String number, boolean status) {
		// A null list or empty number changes nothing; otherwise the list is saved and the menu
		// refreshed even when no user name matched.
		if (accountCollection == null || TextUtils.isEmpty(number)) {
			return;
		}

		for (Account account : accountCollection) {
			if (number.equals(account.getUserName())) {
				account.setAccountRegistered(status);
				break;
			}
		}
		
		EvberenSipClient.saveAllAccountPreferences(accountCollection);
		SlidingMenuFragment.refreshSipAccountDropDown();
	}
	
	/**
	 * Compares the installed version with the version the first account reports; an older install
	 * shows an update dialog, any other case goes on to doSipRegister.
	 */
	private void checkUpdate(){
		String version = "";
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = pInfo.versionName;
		    // Keeps the part before the first '-', e.g. "2.4.1-release" becomes "2.4.1"; without a
		    // '-' the substring throws and version keeps the full name.
		    version = version.substring(0, version.indexOf('-'));
		} catch (Exception e1) {}

		// If either version string is empty, the check is skipped and registration continues.
		if(!"".equals(version) && !"".equals(accountCollection.get(0).getAppVersion())){
			if(versionCompare(version,accountCollection.get(0).getAppVersion()) < 0){
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// A mandatory update offers only the positive button, which opens the store and
				// re-enables login without registering.
				if(accountCollection.get(0).isAppUpgradeMandatory()){
					builder.setTitle(R.string.mandatory_update_available);
				}else{
					builder.setTitle(R.string.optional_update_available);
				}
				builder.setMessage(getString(R.string.update_available_text, accountCollection.get(0).getAppVersion()));
				builder.setPositiveButton(R.string.deletecontactdialogyes,
			        new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	dialog.dismiss();
		                		
			        			progressBarRegister.setVisibility(View.INVISIBLE);
					        	enableLoginButton();
					        	openGooglePlay();
			                }
			            });
				if(!accountCollection.get(0).isAppUpgradeMandatory()){
					builder.setNegativeButton(R.string.deletecontactdialogno,
				        new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
					        			// Tunnel-less registration is tried first whenever the
					        			// first account has a backup tunnel IP.
					        			accountCollection.get(0).setRegistrationWithoutTunel(!accountCollection.get(0).getTsmTunelIpBackup().equals(""));
					        			
					        	      dialog.dismiss();
				                	  doSipRegister();
				        			  
				                }
				            });
				}
			    final AlertDialog alert = builder.create();
			    
			    alert.show();
			}else{
				accountCollection.get(0).setRegistrationWithoutTunel(!accountCollection.get(0).getTsmTunelIpBackup().equals(""));
				doSipRegister();
			}
		}else{
			accountCollection.get(0).setRegistrationWithoutTunel(!accountCollection.get(0).getTsmTunelIpBackup().equals(""));
			doSipRegister();
		}
	}
	
	public void openURL(String url) {
		Uri uri = null;
		try {
			// A URL that fails to parse is ignored.
			uri = Uri.parse(url);
		} catch (Exception e) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(uri);
		
		startActivity(intent);
	}
	
	private void openGooglePlay() {
		String appPackageName = getPackageName();
			
		try {
			// Opens the store app's page for this package and falls back to the web page when no
			// activity handles the market URI.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
			}
	}
	
	/**
	 * Skips leading components that are equal as strings, then compares the first differing pair
	 * as integers, e.g. "1.2.10" against "1.2.9" gives 1. If one list is a prefix of the other,
	 * the longer one is newer: "1.2" against "1.2.1" gives -1.
	 */
	private int versionCompare(String str1, String str2) {
	    String[] vals1 = str1.split("\\.");
	    String[] vals2 = str2.split("\\.");

	    int i = 0;
	    while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
	      i++;
	    }
	    
	    if (i < vals1.length && i < vals2.length) {
	        int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
	        return Integer.signum(diff);
	    }
	    
	    return Integer.signum(vals1.length - vals2.length);
	}
	
	private View.OnClickListener iconsOnClickListener;

}
