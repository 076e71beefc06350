/*
 * Builds a settings screen whose controls are created or hidden at view creation according to
 * account capabilities: language, default contact action, sleep timeout, status notification, VCC
 * options and a web portal button. Each control's listener writes the choice straight to
 * EvberenSipClient, TimeoutSettings, MyLocale or the general account preferences. Language and
 * contact-action listeners are attached only in onActivityCreated, after the saved choices are
 * checked. The web portal button starts a WebPortalManager with this fragment as delegate and
 * shows a shared progress dialog. onTokenLoadingFinished dismisses the dialog, opens the returned
 * login link in a browser and clears webPortalBusy.
 */
package si.evberen.sip.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.HockeyApp;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.Response;
import si.evberen.sip.client.data.TimeoutSettings;
import si.evberen.sip.client.http.WebPortalManager;
import si.evberen.sip.client.listener.OnTokenLoaded;
import si.evberen.sip.client.util.MyLocale;

/**
 * Implements OnTokenLoaded so it can act as the WebPortalManager delegate and receive the token
 * response in onTokenLoadingFinished.
 */
public class MyPreferencesFragment extends Fragment implements OnTokenLoaded {
	private static final String TAG = MyPreferencesFragment.class
			.getCanonicalName();

	/**
	 * Tags are stored on the two VCC spinners so the single shared vccSpinnerListener can tell
	 * which spinner fired.
	 */
	private static final String VCC_RSSI_THRESHOLD_SPINNER_TAG = "vcc_rss_threshold";
	private static final String VCC_MIN_NOTIFICATIONS_INTERVAL_SPINNER_TAG = "vcc_min_notifications_interval_spinner";

	private RadioGroup languageRadioGroup;
	private RadioGroup defaultActionsRadioGroup;
	private LinearLayout sleepTimeoutRoot;
	private Switch vccSwitch;
	private LinearLayout vccSettings;
	private Spinner vccRssiSpinner;
	private Spinner vccMinNotificationsIntervalSpinner;

	private ArrayAdapter<String> vccRssiAdapter;
	/**
	 * RSSI choices run from -100 to 0 in steps of 5, kept as strings so the same list backs the
	 * spinner and the lookup of the saved value; List.indexOf gives -1 for a saved value not in
	 * the list.
	 */
	private List<String> vccRssiValues = new ArrayList<String>(Arrays.asList(
			"-100", "-95", "-90", "-85", "-80", "-75", "-70", "-65", "-60",
			"-55", "-50", "-45", "-40", "-35", "-30", "-25", "-20", "-15",
			"-10", "-5", "0"));

	private ArrayAdapter<String> vccMinNotificationsIntervalAdapter;
	private List<String> vccMinNotificationsIntervalValues = new ArrayList<String>(
			Arrays.asList("10", "20", "30", "60", "90", "120", "150", "180"));

	private LinearLayout webPortalRoot;
	private LinearLayout layoutRoot;
	private CheckBox statusNotificationCheckbox;

	private View view;
	private final Engine engine = Engine.getInstance();
	private GeneralAccount generalAccount;

	/**
	 * Static, so it is shared by every instance; onAttach sets it and it serves as the context for
	 * the progress dialog.
	 */
	private static Activity activity;
	/**
	 * Static so hideProgressDialog can dismiss it without an instance; it exists only after a web
	 * portal request has started.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Set when a portal request starts and cleared on every path of onTokenLoadingFinished, so
	 * repeated clicks cannot start overlapping requests.
	 */
	private boolean webPortalBusy = false;

	public static MyPreferencesFragment newInstance() {
		MyPreferencesFragment preferenceFragment = new MyPreferencesFragment();
		// Without this flag onPrepareOptionsMenu and onOptionsItemSelected would not be called for
		// this fragment.
		preferenceFragment.setHasOptionsMenu(true);
		return preferenceFragment;
	}

	public MyPreferencesFragment() {
		// Reads the general account preferences once; every listener below writes into this same
		// object.
		generalAccount = EvberenSipClient.getGeneralAccountPreferences();
		// The returned instance is discarded; only the call to getInstance is made here.
		TimeoutSettings.getInstance();
	}

	public static void hideProgressDialog() {
		// The dialog is null until the portal button has been pressed once, so the check is needed
		// before dismissing.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		view = inflater.inflate(R.layout.fragment_preferences, container, false);

		layoutRoot = (LinearLayout) view.findViewById(R.id.preferences_root);
		webPortalRoot = (LinearLayout) view.findViewById(R.id.web_portal_root);
		sleepTimeoutRoot = (LinearLayout) view
				.findViewById(R.id.sleep_timeout_wrapper);

		final Resources resources = this.getResources();
		languageRadioGroup = (RadioGroup) view
				.findViewById(R.id.language_radio_group);
		String[] locales = resources.getStringArray(R.array.language_settings);

		// One radio button per code in the language_settings array; the fixed ids let
		// setDefaultLocale and radioLanguageActivationListener find and map them. A code not in
		// the switch still adds a button, but without text or a fixed id.
		for (String locale : locales) {
			RadioButton btn = new RadioButton(this.getActivity());
			switch (locale) {
			case "hy":
				btn.setText(R.string.language_radio_button_armenian);
				btn.setId(R.id.armenian);
				break;
			case "en":
				btn.setText(R.string.language_radio_button_english);
				btn.setId(R.id.english);
				break;
			case "kk":
				btn.setText(R.string.language_radio_button_kazakh);
				btn.setId(R.id.kazakh);
				break;
			case "ru":
				btn.setText(R.string.language_radio_button_russian);
				btn.setId(R.id.russian);
				break;
			case "sl":
				btn.setText(R.string.language_radio_button_slovenian);
				btn.setId(R.id.slovenian);
				break;
			case "uk":
				btn.setText(R.string.language_radio_button_ukranian);
				btn.setId(R.id.ukranian);
				break;
			}
			languageRadioGroup.addView(btn);
		}

		defaultActionsRadioGroup = (RadioGroup) view
				.findViewById(R.id.default_user_action_radio_group);

		// Ask and audio are always added first; video, remote and message are added only when the
		// account supports them.
		RadioButton btn = new RadioButton(this.getActivity());
		btn.setText(R.string.ask);
		btn.setId(R.id.contact_action_always_ask);
		defaultActionsRadioGroup.addView(btn);

		btn = new RadioButton(this.getActivity());
		btn.setText(R.string.audio_call);
		btn.setId(R.id.contact_action_audio);
		defaultActionsRadioGroup.addView(btn);

		// Video is offered only when the active SIP account, looked up by its key in the map of
		// all accounts, has video codecs enabled.
		if (EvberenSipClient
				.getAllAccountPreferences()
				.get(EvberenSipClient.getGeneralAccountPreferences()
						.getActiveSipAccount()).isVideoCodecsEnabled()) {
			btn = new RadioButton(this.getActivity());
			btn.setText(R.string.video_call);
			btn.setId(R.id.contact_action_video);
			defaultActionsRadioGroup.addView(btn);
		}

		if (EvberenSipClient.isAccountPbxEnabled()) {
			btn = new RadioButton(this.getActivity());
			btn.setText(R.string.remote_call);
			btn.setId(R.id.contact_action_remote);
			defaultActionsRadioGroup.addView(btn);
		}

		if (EvberenSipClient.isAccountRcsEnabled()) {
			btn = new RadioButton(this.getActivity());
			btn.setText(R.string.im);
			btn.setId(R.id.contact_action_message);
			defaultActionsRadioGroup.addView(btn);
		}

		// A count of 2 means only ask and audio exist, so the ask button is removed and audio
		// becomes the only choice.
		if (defaultActionsRadioGroup.getChildCount() == 2)
			defaultActionsRadioGroup.removeViewAt(0);

		// Restores the saved action by button id. If that id is not among the buttons added above,
		// for example after ask was removed or video became unavailable, audio is saved and
		// checked instead. The action listener is not attached yet, so the fallback must be saved
		// explicitly.
		RadioButton radioButton = (RadioButton) defaultActionsRadioGroup
				.findViewById(generalAccount.getDefaultLdapClickAction());
		if (radioButton != null) {
			radioButton.setChecked(true);
		} else {
			generalAccount
					.setDefaultLdapClickAction(R.id.contact_action_audio);
			((RadioButton) defaultActionsRadioGroup
					.findViewById(R.id.contact_action_audio)).setChecked(true);
		}

		// The sleep timeout choice exists only for RCS accounts; otherwise its wrapper is removed
		// from the layout altogether.
		if (EvberenSipClient.isAccountRcsEnabled()) {
			RadioGroup radioGroup = new RadioGroup(this.getActivity());
			radioGroup.setOnCheckedChangeListener(radioTimeoutListener);
			radioGroup.setOrientation(RadioGroup.VERTICAL);

			// Each default timeout, in milliseconds, becomes a button whose id is the timeout
			// itself, so radioTimeoutListener can pass checkedId straight to setSystemTimeout.
			for (Integer timeout : TimeoutSettings.getInstance()
					.getDefaultTimeouts()) {

				btn = new RadioButton(this.getActivity());

				String time;
				// Values under one minute are shown in seconds, others in whole minutes: 30000
				// gives 30 seconds, 120000 gives 2 minutes, and 90000 truncates to 1 minute.
				if (timeout < 60000)
					time = resources
							.getQuantityString(
									R.plurals.duration_seconds,
									(int) TimeUnit.SECONDS.convert(timeout,
											TimeUnit.MILLISECONDS),
									TimeUnit.SECONDS.convert(timeout,
											TimeUnit.MILLISECONDS));
				else
					time = resources
							.getQuantityString(
									R.plurals.duration_minutes,
									(int) TimeUnit.MINUTES.convert(timeout,
											TimeUnit.MILLISECONDS),
									TimeUnit.MINUTES.convert(timeout,
											TimeUnit.MILLISECONDS));

				btn.setText(time);

				if (TimeoutSettings.getInstance().getSystemTimeout() == timeout) {
					btn.setChecked(true);
				}

				btn.setId(timeout);
				radioGroup.addView(btn);
			}

			sleepTimeoutRoot.addView(radioGroup);
		} else {
			layoutRoot.removeView(sleepTimeoutRoot);
		}

		statusNotificationCheckbox = (CheckBox) view
				.findViewById(R.id.status_notification_checkbox);
		statusNotificationCheckbox
				.setOnCheckedChangeListener(statusNotificationListener);
		statusNotificationCheckbox.setChecked(EvberenSipClient
				.isStatusNotificationEnabled());

		// VCC settings are only available if account type is PBX
		LinearLayout vccWrapper = (LinearLayout) view
				.findViewById(R.id.vcc_wrapper);

		// Only PBX accounts show VCC. vccSettings is made INVISIBLE rather than GONE, so it keeps
		// its space while the switch is off.
		if (EvberenSipClient.isAccountPbxEnabled()) {
			vccWrapper.setVisibility(View.VISIBLE);
			vccSwitch = (Switch) view.findViewById(R.id.vcc_switch);
			vccSwitch.setChecked(EvberenSipClient.getVccStatus());
			vccSettings = (LinearLayout) view.findViewById(R.id.vcc_settings);
			if (vccSwitch.isChecked())
				vccSettings.setVisibility(View.VISIBLE);
			else
				vccSettings.setVisibility(View.INVISIBLE);
			// The switch listener is attached after the saved status is restored, so restoring it
			// does not save it again.
			vccSwitch.setOnCheckedChangeListener(switchActivationListener);
			vccRssiSpinner = (Spinner) view.findViewById(R.id.vcc_rssi_threshold);
			vccMinNotificationsIntervalSpinner = (Spinner) view.findViewById(R.id.vcc_min_notifications_interval);
			
			vccRssiAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, vccRssiValues);
			vccRssiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			vccRssiSpinner.setAdapter(vccRssiAdapter);
			// Preselects the saved threshold by finding its string form in the list; for example,
			// a saved -70 selects index 6.
			vccRssiSpinner.setSelection(vccRssiValues.indexOf(Integer.toString(EvberenSipClient.getVccRssiThreshold())));
			vccRssiSpinner.setTag(VCC_RSSI_THRESHOLD_SPINNER_TAG);
			vccRssiSpinner.setOnItemSelectedListener(vccSpinnerListener);
		
			vccMinNotificationsIntervalAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, vccMinNotificationsIntervalValues);
			vccMinNotificationsIntervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			vccMinNotificationsIntervalSpinner.setAdapter(vccMinNotificationsIntervalAdapter);
			vccMinNotificationsIntervalSpinner.setSelection(vccMinNotificationsIntervalValues.indexOf(Integer.toString(EvberenSipClient.getVccMinNotificationsInterval())));
			vccMinNotificationsIntervalSpinner.setTag(VCC_MIN_NOTIFICATIONS_INTERVAL_SPINNER_TAG);
			vccMinNotificationsIntervalSpinner.setOnItemSelectedListener(vccSpinnerListener);
		} else {
			vccWrapper.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ImageButton webPortalSettingsButton = (ImageButton) view
				.findViewById(R.id.web_portal_settings);
		// The button is wired only when portal access is enabled and both the login and auth URLs
		// are non-empty. It is disabled when a URL is missing, and the whole portal section is
		// hidden when access is off.
		if (generalAccount.isWpAccessEnabled()) {
			if (!TextUtils.isEmpty(generalAccount.getWpLoginUrl())
					&& !TextUtils.isEmpty(generalAccount.getWpAuthUrl())) {
				webPortalSettingsButton
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Busy state and access are checked again at click time, since the
								// preference may change after the view was built.
								if (!webPortalBusy
										&& generalAccount.isWpAccessEnabled()) {
									WebPortalManager manager = new WebPortalManager();
									manager.setDelegate(MyPreferencesFragment.this);
									manager.execute();
									showProgressGettingToken();
									webPortalBusy = true;
								}
							}
						});
			} else {
				webPortalSettingsButton.setEnabled(false);
			}
		} else {
			webPortalRoot.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The current language is checked before the listener is attached, so restoring the
		// selection does not call setLocaleCode and reapply the locale.
		setDefaultLocale();
		languageRadioGroup
				.setOnCheckedChangeListener(radioLanguageActivationListener);
		defaultActionsRadioGroup
				.setOnCheckedChangeListener(contactClickActionListener);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears any indeterminate progress indicator left in the activity's title bar by another
		// screen.
		this.getActivity().setProgressBarIndeterminateVisibility(false);

		((MainActivity) this.getActivity()).setTitle(getString(R.string.settings));

		// report screen
		HockeyApp.sendShowScreen("Settings");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Saves the activity in the static field used as the context for showProgressGettingToken.
		MyPreferencesFragment.activity = activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses an open portal dialog so it does not outlive the fragment.
		hideProgressDialog();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared first, so only the phone screen menu items remain while this
		// fragment is shown.
		menu.clear();
		this.getActivity().getMenuInflater()
				.inflate(R.menu.menu_phone_screen, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;

		switch (item.getItemId()) {
		// Exit logs out through MainActivity; any other item is passed to the default handling.
		case R.id.exit:
			((MainActivity) this.getActivity()).onLogout();
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}

		return success;
	}

	/**
	 * Listener for handling the change to set a new selected language. Receives
	 * event when language radio button preference changes.
	 */
	private RadioGroup.OnCheckedChangeListener radioLanguageActivationListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Maps each fixed button id back to the code used in onCreateView; buttons without a
			// known id change nothing.
			switch (checkedId) {
			case R.id.armenian:
				setLocaleCode("hy");
				break;
			case R.id.english:
				setLocaleCode("en");
				break;
			case R.id.kazakh:
				setLocaleCode("kk");
				break;
			case R.id.russian:
				setLocaleCode("ru");
				break;
			case R.id.slovenian:
				setLocaleCode("sl");
				break;
			case R.id.ukranian:
				setLocaleCode("uk");
				break;
			}

		}
	};

	private RadioGroup.OnCheckedChangeListener contactClickActionListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The checked radio button id itself is the stored value, so the preference holds ids
			// such as R.id.contact_action_audio, which onCreateView looks up again.
			generalAccount.setDefaultLdapClickAction(checkedId);
		}
	};

	private RadioGroup.OnCheckedChangeListener radioTimeoutListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// checkedId equals the timeout in milliseconds, because onCreateView gave each button
			// its timeout as its id.
			TimeoutSettings.getInstance().setSystemTimeout(checkedId);
		}
	};

	private CompoundButton.OnCheckedChangeListener statusNotificationListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The choice is saved before the notification is shown or cancelled.
			EvberenSipClient.saveStatusNotificationSwitch(isChecked);
			
			if (!isChecked) {
				Engine.getInstance().cancelAppNotification();
			} else {
				Engine.getInstance().enableAppNotification();
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener switchActivationListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The settings are shown or hidden together with the switch state, then the status is
			// saved.
			if (isChecked)
				vccSettings.setVisibility(View.VISIBLE);
			else
				vccSettings.setVisibility(View.INVISIBLE);

			EvberenSipClient.saveVccStatus(isChecked);
		}
	};
	
	private AdapterView.OnItemSelectedListener vccSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			// The spinner's tag selects the setting, and the position indexes the matching value
			// list; for example, position 0 on the RSSI spinner saves -100 and position 3 on the
			// interval spinner saves 60.
			String tag = (String) adapterView.getTag();
			
			switch (tag) {
				case VCC_RSSI_THRESHOLD_SPINNER_TAG:
					EvberenSipClient.saveVccRssiThreshold(Integer.parseInt(vccRssiValues.get(position)));
					break;
				case VCC_MIN_NOTIFICATIONS_INTERVAL_SPINNER_TAG:
					EvberenSipClient.saveVccMinNotificationsInterval(Integer.parseInt(vccMinNotificationsIntervalValues.get(position)));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// CALLED WHEN SELECTION DISAPPEARS
		}
	};
	
	/**
	 * Stores the code in MyLocale first, then applies it to the activity through
	 * EvberenSipClient.
	 */
	private void setLocaleCode(String localeCode) {
		// The code is stored in MyLocale first, so setDefaultLocale finds the new language; then
		// the locale is applied to the activity.
		MyLocale.setCurrentLanguageCode(localeCode);
		EvberenSipClient.setLocale(this.getActivity(), localeCode, true);
	}

	public void showProgressGettingToken() {
		// Indeterminate and not cancelable, so it stays until hideProgressDialog runs when the
		// token response arrives or the fragment is destroyed.
		progressDialog = ProgressDialog.show(activity, "Preferences",
				"Processing the request...", true, false);
	}

	/**
	 * Checks the button for the current language code; an unlisted code leaves the group with
	 * nothing checked.
	 */
	private void setDefaultLocale() {
		RadioButton radioButton = null;
		switch (MyLocale.getCurrentLanguageCode()) {
		case "en":
			radioButton = (RadioButton) languageRadioGroup
					.findViewById(R.id.english);
			break;
		case "sl":
			radioButton = (RadioButton) languageRadioGroup
					.findViewById(R.id.slovenian);
			break;
		case "ru":
			radioButton = (RadioButton) languageRadioGroup
					.findViewById(R.id.russian);
			break;
		case "uk":
			radioButton = (RadioButton) languageRadioGroup
					.findViewById(R.id.ukranian);
			break;
		case "kk":
			radioButton = (RadioButton) languageRadioGroup
					.findViewById(R.id.kazakh);
			break;
		case "hy":
			radioButton = (RadioButton) languageRadioGroup
					.findViewById(R.id.armenian);
			break;
		}
		if (radioButton != null)
			radioButton.setChecked(true);
	}

	@Override
	public void onTokenLoadingFinished(Response response) {
		// The dialog is dismissed first, so it closes whether or not the browser opens.
		hideProgressDialog();

		// Access off, no response, a status other than HTTP 200, an empty login URL or empty
		// content all clear the busy flag and return without opening anything.
		if (!generalAccount.isWpAccessEnabled()
				|| response == null
				|| response.getStatus() != HttpURLConnection.HTTP_OK
				|| TextUtils.isEmpty(generalAccount.getWpLoginUrl())
				|| TextUtils.isEmpty(response.getContent())) {
			webPortalBusy = false;
			return;
		}

		// The response body is appended as-is to the login URL, and an l query parameter carrying
		// the account's locale code is then added to the link.
		String completeUrlWithToken = generalAccount.getWpLoginUrl()
				+ response.getContent();
		Uri.Builder builder = Uri.parse(completeUrlWithToken).buildUpon();
		builder.appendQueryParameter("l", generalAccount.getLocaleCode());
		builder.toString();

		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(builder.build());
		// Hands the link to whatever activity handles ACTION_VIEW, normally a browser, and then
		// clears the busy flag so another request can start.
		startActivity(browserIntent);

		webPortalBusy = false;
	}
}
