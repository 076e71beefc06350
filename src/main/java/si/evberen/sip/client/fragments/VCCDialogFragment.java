package si.evberen.sip.client.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.UserInitCallContinuity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;

/**
 * Class for handling the dialog for pick up on choosing Yes/No
 */
public class VCCDialogFragment extends DialogFragment {
		
	private static VCCDialogFragment vccDialog;
	private static String TAG = VCCDialogFragment.class.getCanonicalName();	
	private static GeneralAccount generalAccount;
	private static List<Account> accountCollection;
	private static CountDownTimer cdt;
	
	private final Engine engine = Engine.getInstance();
		
	/**
	 * One shared dialog instance is kept and reused on every call.
	 */
	public static VCCDialogFragment getInstance() {
		if (vccDialog == null) {
			vccDialog = new VCCDialogFragment();
		}
		
		return vccDialog;
	}
	
	/**
	 * The account data is loaded once, at construction. Because the instance is shared, later
	 * changes to the accounts are not picked up.
	 */
	public VCCDialogFragment() {
		accountCollection = EvberenSipClient.getAllAccountPreferences();
		generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View v = inflater.inflate(R.layout.fragment_vcc_dialog, container);
		
		//hide the title of the dialog
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			
		//Create a sound when a dialog shows in order to notify the user
		engine.getSoundService().notifyBadWifiConnection();
	
		//Set listeners for buttons on dialog
		Button vccYesBtn = (Button) v.findViewById(R.id.action_vcc_yes);	
		EvberenSipClient.setTypeface(vccYesBtn);
		
		
		vccYesBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// If the send throws, the dialog stays open and the failure is only logged.
					UserInitCallContinuity.sendUicc(accountCollection.get(generalAccount.getActiveSipAccount()), generalAccount.getActiveSipAccount());
					Toast.makeText(EvberenSipClient.getContext(), R.string.uicc_activated, Toast.LENGTH_SHORT).show();
					getActivity().getSupportFragmentManager().beginTransaction().remove(VCCDialogFragment.this).commit();
				}
				catch (Exception e) {
					Log.w(TAG, "Dialog Fragment|vccYesBtn: " + e.toString());
				}
			}
		});	
		
		Button vccNoBtn = (Button) v.findViewById(R.id.action_vcc_no);
		EvberenSipClient.setTypeface(vccNoBtn);
		
		vccNoBtn.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				try {
					getActivity().getSupportFragmentManager().beginTransaction().remove(VCCDialogFragment.this).commit();
				}
				catch (Exception e) {
					Log.w(TAG, "Dialog Fragment|vccNoBtn: " + e.toString());
				}
			}
		});
		
		//Countdown timer for dialog, closes the dialog if the user has not chosen an option in time
		if (cdt != null) {
			cdt.start();
		}
		else {
		    // The timer runs for 9000 ms with 1000 ms ticks, which gives about 9 seconds to choose
		    // before the dialog closes itself.
		    cdt = new CountDownTimer(9000, 1000) 
			{
			     public void onTick(long millisUntilFinished) 
			     {
			    	 
			     }
			     public void onFinish() 
			     {
			    	 //Time is up, close the dialog
			    	 try {
			    		 // The exception is ignored here because the fragment may already be
			    		 // detached when the timer ends, and getActivity then returns null.
			    		 getActivity().getSupportFragmentManager().beginTransaction().remove(VCCDialogFragment.this).commit();
			    	 }
					 catch (Exception e) {
					 }
			     }
			  }.start();
		}
		
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		//The timer is static, so it is cancelled when the view is destroyed
		if (cdt != null) {
			// The timer is cancelled so it cannot fire onFinish against a destroyed view.
			cdt.cancel();
		}
	}
}
