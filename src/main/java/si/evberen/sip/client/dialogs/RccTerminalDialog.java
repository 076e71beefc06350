/*
 * Lets the user pick one of the active account's terminals and, on Call, sends a forwarding
 * request for it as XML through FeatureCodes. The terminal list comes from the results of
 * ThreadedIdmsRequest, indexed by the general account's active SIP account. The single-choice
 * listener records the index that the Call handler later reads.
 */
package si.evberen.sip.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.List;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.FeatureCodes;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.Constants;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.Terminal;
import si.evberen.sip.client.idms.ThreadedIdmsRequest;

public class RccTerminalDialog extends DialogFragment {

	/**
	 * Starts at 0 to match the item preselected by setSingleChoiceItems, so Call without touching
	 * the list uses the first terminal. Call therefore expects at least one terminal.
	 */
	private int selectedTerminal = 0;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
		GeneralAccount generalAccount =  EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		List<Account> accountCollection = ThreadedIdmsRequest.getResultsCollection();
		
		final List<Terminal> terminals = accountCollection.get(generalAccount.getActiveSipAccount()).getTerminals();
		final CharSequence[] terminalNames = new CharSequence[terminals.size()];
		
		for(int i=0; i<terminals.size(); i++){
			Terminal terminal = terminals.get(i);
			terminalNames[i] = terminal.getTerminalLabel();
		}
	
		builder.setTitle(R.string.select_terminal)
				.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Builds the XML from the engine's display name, RCC_ID and the chosen
						// terminal's DN, then passes its bytes to subscribeXml. Cancel does
						// nothing.
						String xml = FeatureCodes.getInstance().createForwarding(
								Engine.getInstance().getDisplayName(), Constants.RCC_ID, terminals.get(selectedTerminal).getTerminalDn(), null, true);

						FeatureCodes.getInstance().subscribeXml(xml.getBytes());
					}
				})
				.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// same as cancel, do nothing	
					}
				})
				.setSingleChoiceItems(terminalNames, 0, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						selectedTerminal = which;
					}
				});				
		
		return builder.create();
	}


}
