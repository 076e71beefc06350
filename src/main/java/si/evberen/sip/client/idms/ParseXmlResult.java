/*
 * Reads a provisioning XML document event by event with an XmlPullParser. Each recognised leaf
 * element is copied into either the shared GeneralAccount or the Account at the current index of
 * the caller's list, and codec priorities are pushed into the SipStack as they are read. Container
 * elements (account, ldap, call_center_call, test_call) only toggle scope flags on their start and
 * end tags, and those flags decide where reused leaf names such as authentication_username or
 * number are stored. Terminals are gathered in a local list and attached to the open account when
 * its end tag arrives. An exception while handling one element is swallowed and parsing moves on;
 * false is returned only on a parser or read error, or when the document held no account.
 */
package si.evberen.sip.client.idms;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.fenvavia.tinyWRAP.SipStack;
import org.fenvavia.tinyWRAP.tdav_codec_id_t;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import si.evberen.sip.client.HockeyApp;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.Terminal;

/**
 * Holds only static methods and no instance state, so all parse state lives in locals of
 * parseMultipleResult and separate calls share nothing through this class.
 */
public class ParseXmlResult {

	/**
	 * Advances one event; if it is text, returns it and moves to the next tag, which for a leaf
	 * element is its own end tag. For an empty element such as <realm/> or <realm></realm>, the
	 * first next() already lands on END_TAG, "" is returned and the parser stays there. Either way
	 * the caller is left on the element's end tag.
	 */
	private static String readText(XmlPullParser parser) throws IOException,
            XmlPullParserException
	{
		// Returned unchanged when the element has no text event, so callers get "" rather than
		// null for empty elements.
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// Positions the parser on the end tag so the main loop's next() steps past the whole
			// element, and getName() still reports this element's name afterwards.
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Metoda za parsanje xml z uporabo XmlPullParser (sekvencno)
	 * @param parser
	 * @return - true, ce je parsanje uspelo
	 */
	public static boolean parseMultipleResult(XmlPullParser parser, GeneralAccount generalAccount, List<Account> accountCollection)
	{
		// These scope flags are set on a container's start tag and cleared on its end tag, and
		// they route leaf names that are reused in several sections. The method expects
		// accountCollection to already hold one Account per <account> element in document order.
		// It only looks entries up by index and never adds any, so a missing entry makes each
		// lookup for that account throw and its values are dropped.
		boolean isAccount = false;          //tag account
		boolean isLdap = false;             //tag ldap
        boolean isCallCenterCall = false;   //tag call_center_call
        boolean isTestCall = false;
        // Becomes true once a pbx_feature_codes_enabled element is read in any account and is
        // never reset; it is only consulted after the whole document has been read.
        boolean isVccTag = false;

		// Collects the terminals of the account currently open; terminal, id, label and dn fill
		// it, and it is handed to that account on </account>.
		List<Terminal> terminals = new ArrayList<Terminal>();
		// Both indexes start at -1, meaning that nothing has been opened yet. The start tag
		// increments first, so the first account and the first terminal get index 0. A leaf that
		// needs one of them before its first start tag calls get(-1), which throws, and the inner
		// catch drops that element.
		int accNum = -1; //Account index
		int terminalNum = -1; //Terminal index
		// Holds the next codec priority for the current account. Audio and video codecs share it,
		// and it resets to 0 at each account start; for example PCMA, OPUS then H264BP get
		// priorities 0, 1 and 2.
		int codecCount = 0; //Codec count

		try
		{
			// This next() lies outside the inner try, so malformed XML or a read error ends the
			// whole parse through the outer catches instead of skipping one element.
			while(parser.next() != XmlPullParser.END_DOCUMENT)
			{
				// Guards each event: any exception while handling one tag, such as a bad number, a
				// missing list entry or unexpected content, abandons only that tag, and the loop
				// goes on with the following event.
				try {
					// Only start and end tags are handled; text outside readText and every other
					// event type pass through without effect.
					if (parser.getEventType() == XmlPullParser.START_TAG)
					{
						parser.getName();
						//zacetek account taga
                        if (parser.getName().equals("account"))
                        {
                            // A new account only moves the index and restarts codec numbering; the
                            // ldap, call center and test call flags are left as they are.
                            accNum++;
                            Log.i("TIR", "account start");
                            isAccount = true;
                            codecCount = 0;
                            //zacetek ldap taga
                        }
                        else if (parser.getName().equals("ldap"))
                        {
                            Log.i("TIR", "ldap start");
                            isLdap = true;
                        }
                        else if (parser.getName().equals("call_center_call"))
                        {
                            Log.i("TIR", "call_center_call start");
                            isCallCenterCall = true;
                        }
                        else if (parser.getName().equals("test_call"))
                        {
                            Log.i("TIR", "test_call start");
                            isTestCall = true;
                        }
                        else if (parser.getName().equals("license"))
                        {
                            // The licence text is stored trimmed, while the log line shows the raw
                            // text including any surrounding whitespace.
                            String temp = readText(parser);

                            generalAccount.setLicense(temp.trim());
                            Log.i("TIR", "license: " + temp);
                        }
                        else if (parser.getName().equals("hd_video_enabled"))
                        {
                            String temp = readText(parser);

                            // contains("true") is a case-sensitive substring test, so "true" and "
                            // true " enable HD mode but "TRUE" does not. Fields read with
                            // Boolean.parseBoolean instead accept any letter case, but the trimmed
                            // text must be exactly that word.
                            generalAccount.setHdModeEnabled(temp.trim().contains("true"));
                            Log.i("TIR", "hd_video_enabled: " + temp);
                        }
                        else if (parser.getName().equals("advertisement_url"))
                        {
                            String temp = readText(parser);
                            generalAccount.setAdvertisementUrl(temp.trim());
                            Log.i("TIR", "advertisement_url: " + temp);
                        }
                        else if (parser.getName().equals("favorites_limit"))
                        {
                            String temp = readText(parser);
                            // The number is parsed without trimming, so the text must be digits
                            // only: "20" sets the limit, while " 20" throws NumberFormatException
                            // and the limit keeps its previous value.
                            generalAccount.setFavoritesLimit(Integer.parseInt(temp));
                            Log.i("TIR", "favorites_limit: " + temp);
                        }
                        else if (parser.getName().equals("wp_access_enabled"))
                        {
                            String temp = readText(parser);
                            // Boolean.parseBoolean turns anything other than a case-insensitive
                            // "true", including an empty element, into false.
                            generalAccount.setWpAccessEnabled(Boolean.parseBoolean(temp.trim()));
                            Log.i("TIR", "wp_access_enabled: " + temp);
                        }
                        else if (parser.getName().equals("auth_wp_url"))
                        {
                            String temp = readText(parser);
                            generalAccount.setWpAuthUrl(temp.trim());
                            Log.i("TIR", "auth_wp_url: " + temp);
                        }
                        else if (parser.getName().equals("login_wp_url"))
                        {
                            String temp = readText(parser);
                            generalAccount.setWpLoginUrl(temp.trim());
                            Log.i("TIR", "login_wp_url: " + temp);
                        }
                        else if (parser.getName().equals("username"))
						{
							String temp = readText(parser);
                            // The username is written to the current account whatever the scope
                            // flags say. Before the first account the lookup throws and the value
                            // is dropped; after an account has closed, it goes to the account
                            // opened last.
                            accountCollection.get(accNum).setUserName(temp.trim());
                            Log.i("TIR", "username: " + temp);
                        }
						else if (parser.getName().equals("authentication_username"))
						{
							String temp = readText(parser);
                            // The same element name fills the account's SIP user name inside
                            // <account> and the LDAP user name inside <ldap>, and outside both it
                            // is only logged. HockeyApp.setUserSipName runs before the account
                            // write, so it is called even when the account lookup then fails.
                            if (isAccount) {
                                HockeyApp.setUserSipName(temp.trim());
                                accountCollection.get(accNum).setSipUserName(temp.trim());
                            }
                            else if (isLdap) {
                                generalAccount.setLdapUserName(temp.trim());
                            }
                            Log.i("TIR", "authentication_username: " + temp);
                        }
						else if (parser.getName().equals("authentication_password"))
						{
							// The password is trimmed once, routed by scope like the user name,
							// and not written to the log.
							String temp = readText(parser).trim();
                            if (isAccount) {
                                accountCollection.get(accNum).setSipPassword(temp);
                            }
                            else if (isLdap) {
                                generalAccount.setLdapPassword(temp);
                            }
                        }
						else if (parser.getName().equals("display_name"))
						{
							String temp = readText(parser);
							// Routed by scope like authentication_username: the account's display
							// name inside <account>, and a separate LDAP display-name field
							// setting of the general account inside <ldap>.
							if (isAccount) {
                                accountCollection.get(accNum).setDisplayName(temp.trim());
                            }
                            else if (isLdap) {
                                generalAccount.setLdapDisplayNameField(temp.trim());
                                Log.i("TIR", "ldap display_name: " + temp);
                            }
                            Log.i("TIR", "display_name: " + temp);
                        }
						else if (parser.getName().equals("realm"))
						{
							String temp = readText(parser);
                            // The general account is written before the account lookup, so a realm
                            // seen before any account still updates both general values before
                            // get(-1) throws. The same trimmed text fills the plain and the NoTsm
                            // variants.
                            generalAccount.setSipRealm(temp.trim());
                            generalAccount.setSipRealmNoTsm(temp.trim());
                            accountCollection.get(accNum).setSipRealm(temp.trim());
                            accountCollection.get(accNum).setSipRealmNoTsm(temp.trim());
                            Log.i("TIR", "realm: " + temp);
                        }
						else if (parser.getName().equals("registrar"))
						{
							String temp = readText(parser);
                            // Order matters on failure: if the account lookup throws, only the
                            // general registrar has been set, and the general NoTsm copy stays
                            // unset.
                            generalAccount.setSipRegistrar(temp.trim());
                            accountCollection.get(accNum).setSipRegistrar(temp.trim());
                            generalAccount.setSipRegistrarNoTsm(temp.trim());
                            accountCollection.get(accNum).setSipRegistrarNoTsm(temp.trim());
                            Log.i("TIR", "registrar: " + temp);
                        }
						else if (parser.getName().equals("registrar_port"))
						{
							String temp = readText(parser);
                            // The port is parsed once for each target from the same trimmed text;
                            // non-numeric text throws before either value is set.
                            generalAccount.setSipRegistrarPort(Integer.parseInt(temp.trim()));
                            accountCollection.get(accNum).setSipRegistrarPort(Integer.parseInt(temp.trim()));
                            Log.i("TIR", "registrar_port: " + temp);
                        }
						else if (parser.getName().equals("transport"))
						{
							// The transport text is stored as given, after trimming; it is not
							// checked against any list of transports here.
							String temp = readText(parser);
                            generalAccount.setSipTransport(temp.trim());
                            accountCollection.get(accNum).setSipTransport(temp.trim());
                            Log.i("TIR", "transport: " + temp);
                        }
                        else if (parser.getName().equals("use_early_ims"))
                        {
                            String temp = readText(parser);
                            accountCollection.get(accNum).setUseEarlyIms(temp.trim().contains("true"));
                            Log.i("TIR", "use_early_ims: " + temp);
                        }
                        else if (parser.getName().equals("registration_timeout"))
						{
							String temp = readText(parser);
                            // As with the registrar port, a non-numeric timeout throws before
                            // either the general or the account value is written.
                            generalAccount.setSipRegistrationTimeout(Integer.parseInt(temp.trim()));
                            accountCollection.get(accNum).setSipRegistrationTimeout(Integer.parseInt(temp.trim()));
                            Log.i("TIR", "registration_timeout: " + temp);

                        }
                        else if (parser.getName().equals("use_stun_for_sip"))
                        {
                            String temp = readText(parser);
                            // Like the other use_* flags, this is enabled by any text containing
                            // lowercase "true", so an empty element switches it off.
                            accountCollection.get(accNum).setUseStunForSip(temp.trim().contains("true"));
                            Log.i("TIR", "use_stun_for_sip: " + temp);
                        }
                        else if (parser.getName().equals("use_stun_for_ice"))
						{
							String temp = readText(parser);
                            accountCollection.get(accNum).setUseStunForIce(temp.trim().contains("true"));
                            Log.i("TIR", "use_stun_for_ice: " + temp);
                        }
                        else if (parser.getName().equals("use_turn_for_ice"))
                        {
                            String temp = readText(parser);
                            accountCollection.get(accNum).setUseTurnForIce(temp.trim().contains("true"));
                            Log.i("TIR", "use_turn_for_ice: " + temp);
                        }
                        else if (parser.getName().equals("use_ice"))
                        {
                            String temp = readText(parser);
                            accountCollection.get(accNum).setUseIce(temp.trim().contains("true"));
                            Log.i("TIR", "use_ice: " + temp);
                        }
                        else if (parser.getName().equals("stun_server"))
						{
							String temp = readText(parser);
                            accountCollection.get(accNum).setStunServer(temp.trim());
                            Log.i("TIR", "stun_server: " + temp);
                        }
						else if (parser.getName().equals("stun_port"))
						{
							String temp = readText(parser);
							// The STUN port must parse as an int after trimming; otherwise the
							// element is skipped and the account keeps its previous port.
							accountCollection.get(accNum).setStunServerPort(Integer.parseInt(temp.trim()));
                            Log.i("TIR", "stun_port: " + temp);
                        }
						else if (parser.getName().equals("stun_username"))
						{
							String temp = readText(parser);
							accountCollection.get(accNum).setStunUserName(temp.trim());
                            Log.i("TIR", "stun_username: " + temp);
                        }
						else if (parser.getName().equals("stun_password"))
						{
							String temp = readText(parser);
							accountCollection.get(accNum).setStunPassword(temp.trim());
                            // The STUN password is stored as read but logged masked.
                            Log.i("TIR", "stun_password: ***");
                        }
                        else if (parser.getName().equals("sms_enabled"))
                        {
                            String temp = readText(parser);
                            // Like use_ice and the STUN flags, SMS and RCS use the case-sensitive
                            // substring test on the trimmed text.
                            accountCollection.get(accNum).setSmsEnabled(temp.trim().contains("true"));
                            Log.i("TIR", "sms_enabled: " + temp);
                        }
                        else if (parser.getName().equals("rcs_enabled"))
						{
							String temp = readText(parser);
                            accountCollection.get(accNum).setRcsEnabled(temp.trim().contains("true"));
                            Log.i("TIR", "rcs_enabled: " + temp);
                        }
                        else if (parser.getName().equals("itterminalid")) {
                            String temp = readText(parser);
                            accountCollection.get(accNum).setItTerminalId(temp.trim());
                            Log.i("TIR", "itterminalid: " + temp);
                        }
                        else if (parser.getName().equals("pbx_feature_codes_enabled"))
                        {
                            String temp = readText(parser);
                            boolean setEnabled = temp.trim().contains("true");
                            accountCollection.get(accNum).setPbxEnabled(setEnabled);
                            // Records that the document carries this setting at least once, which
                            // stops the final fallback from forcing PBX feature codes off on the
                            // last account.
                            isVccTag = true;
                            Log.i("TIR", "pbx_feature_codes_enabled: " + temp);
                        }



                        // The second dispatch chain is checked for every start tag, even after the
                        // first chain matched. When a first-chain branch called readText, the
                        // parser now sits on that element's end tag, which has the same name. So
                        // the names in the two chains must stay distinct: a name in both would
                        // make this chain read on from the end tag into the following content.
                        if (parser.getName().equals("terminal"))
                        {
                            // Terminals are appended in document order, and the index moves with
                            // them so that id, label and dn fill the newest one.
                            terminals.add(new Terminal());
                            terminalNum++;
                            Log.i("TIR", "terminal start");
                        }
                        else if (parser.getName().equals("id"))
                        {
                            String temp = readText(parser).trim();
                            // After </account> the index is back at -1, so a terminal field
                            // outside any terminal of the next account throws and is skipped.
                            terminals.get(terminalNum).setTerminalId(temp.trim());
                            Log.i("TIR", "terminal id");
                        }
                        else if (parser.getName().equals("label"))
                        {
                            String temp = readText(parser).trim();
                            terminals.get(terminalNum).setTerminalLabel(temp.trim());
                            Log.i("TIR", "terminal label");
                        }
                        else if (parser.getName().equals("dn")) {

                            String temp = readText(parser).trim();
                            terminals.get(terminalNum).setTerminalDn(temp.trim());
                            Log.i("TIR", "terminal dn");
                        }
						else if (parser.getName().equals("pickup"))
						{
							String temp = readText(parser);
                            // Pickup and transfer values go to the current account, not to the
                            // terminal being filled, even when they appear inside a terminal.
                            accountCollection.get(accNum).setUiccPickup(temp.trim());
                            Log.i("TIR", "uicc_identifier_pickup: " + temp);
                        }
						else if (parser.getName().equals("transfer"))
						{
							String temp = readText(parser);
                            accountCollection.get(accNum).setUiccTransfer(temp.trim());
                            Log.i("TIR", "uicc_identifier_transfer: " + temp);
                        }
                        else if (parser.getName().equals("account_type")) {
                            String temp = readText(parser);
                            // The account type text is stored as given, after trimming, with no
                            // check against known values.
                            accountCollection.get(accNum).setAccountType(temp.trim());
                            Log.i("TIR", "account_type: " + temp);
                        }

                        else if (parser.getName().equals("audio_codec"))
                        {
                            // Each recognised codec is enabled on the current account and given
                            // the next priority through the static SipStack call, so the order of
                            // codec elements in the document sets the priority order. Names not
                            // listed are ignored and do not use up a priority number.
                            String temp = readText(parser).trim();

                            if (temp.equals("PCMA")) {
                                accountCollection.get(accNum).setPCMAEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_pcma, codecCount++);
                            } else if (temp.equals("PCMU")) {
                                accountCollection.get(accNum).setPCMUEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_pcmu, codecCount++);
                            } else if (temp.equals("GSM")) {
                                accountCollection.get(accNum).setGSMEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_gsm, codecCount++);
                            } else if (temp.equals("OPUS")) {
                                accountCollection.get(accNum).setOPUSEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_opus, codecCount++);
                            } else if (temp.equals("G722")) {
                                accountCollection.get(accNum).setG722Enabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_g722, codecCount++);
                            } else if (temp.equals("G729A")) {
                                accountCollection.get(accNum).setG729ABEnabled(true);
                                // G729A and G729AB both enable the same flag and the same codec
                                // id; each occurrence still takes its own priority number.
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_g729ab, codecCount++);
                            } else if (temp.equals("G729AB")) {
                                accountCollection.get(accNum).setG729ABEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_g729ab, codecCount++);
                            } else if (temp.equals("AMR_NB_OA")) {
                                accountCollection.get(accNum).setAMRNBOAEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_amr_nb_oa, codecCount++);
                            } else if (temp.equals("AMR_NB_BE")) {
                                accountCollection.get(accNum).setAMRNBBEEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_amr_nb_be, codecCount++);
                            } else if (temp.equals("SPEEX_NB")) {
                                accountCollection.get(accNum).setSPEEXNBEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_speex_nb, codecCount++);
                            } else if (temp.equals("SPEEX_WB")) {
                                accountCollection.get(accNum).setSPEEXWBEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_speex_wb, codecCount++);
                            } else if (temp.equals("SPEEX_UWB")) {
                                accountCollection.get(accNum).setSPEEXUWBEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_speex_uwb, codecCount++);
                            } else if (temp.equals("ILBC")) {
                                accountCollection.get(accNum).setILBCEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_ilbc, codecCount++);
                            }
                        }
						else if (parser.getName().equals("video_codec"))
						{
							// Video codecs continue the numbering used by the audio codecs, so
							// each priority reflects the codec's position among all codec elements
							// of the account.
							String temp = readText(parser).trim();
							if (temp.equals("H264BP")) {
                                accountCollection.get(accNum).setH264BPEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_h264_bp, codecCount++);
                            } else if (temp.equals("H264MP")) {
                                accountCollection.get(accNum).setH264MPEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_h264_mp, codecCount++);
                            } else if (temp.equals("H263P")) {
                                accountCollection.get(accNum).setH263PEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_h263p, codecCount++);
                            } else if (temp.equals("H263")) {
                                accountCollection.get(accNum).setH263Enabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_h263, codecCount++);
                            } else if (temp.equals("VP8")) {
                                accountCollection.get(accNum).setVP8Enabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_vp8, codecCount++);
                            } else if (temp.equals("MP4VES")) {
                                accountCollection.get(accNum).setMP4VESEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_mp4ves_es, codecCount++);
                            } else if (temp.equals("THEORA")) {
                                accountCollection.get(accNum).setTHEORAEnabled(true);
                                SipStack.setCodecPriority(tdav_codec_id_t.tdav_codec_id_theora, codecCount++);
                            }
						}
						else if (parser.getName().equals("video_codecs_enabled"))
						{
							String temp = readText(parser);
                            // Boolean.parseBoolean turns any text other than a case-insensitive
                            // "true", including an empty element, into video codecs disabled.
                            accountCollection.get(accNum).setVideoCodecsEnabled(Boolean.parseBoolean(temp.trim()));
                        }

                        else if (parser.getName().equals("name"))
						{
							String temp = readText(parser);
                            // This name is stored as the LDAP name whatever the scope flags say,
                            // so a name element anywhere in the document sets it.
                            generalAccount.setLdapName(temp.trim());
                            Log.i("TIR", "ldap name: " + temp);
                        }
						else if (parser.getName().equals("server"))
						{
							String temp = readText(parser);
                            // A colon splits host and port, so "host:389" gives server "host" and
                            // port 389. The server is set before the port is parsed, so "host:abc"
                            // keeps the host and leaves the port unchanged. Text after a second
                            // colon is not used.
                            if (temp.contains(":")) {
                                generalAccount.setLdapServer(temp.trim().split(":")[0]);
                                generalAccount.setLdapPort(Integer.parseInt(temp.trim().split(":")[1]));
                            }
                            else {
                                generalAccount.setLdapServer(temp.trim());
                            }
                            Log.i("TIR", "ldap server: " + temp);
                        }
                        else if (parser.getName().equals("use_secure_connection"))
						{
							String temp = readText(parser);
                            // The secure flag uses the case-sensitive substring test, so an empty
                            // element makes the connection plain.
                            generalAccount.setLdapSecure(temp.trim().contains("true"));
                            Log.i("TIR", "ldap use_secure_connection: " + temp);
                        }
                        else if (parser.getName().equals("authentication_method"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapAuthenticationMethod(temp.trim());
                            Log.i("TIR", "ldap authentication_method: " + temp);
                        }
                        else if (parser.getName().equals("base_dn"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapBaseDn(temp.trim());
                            Log.i("TIR", "ldap base_dn: " + temp);
                        }
                        else if (parser.getName().equals("max_hits"))
						{
							String temp = readText(parser);
                            // The maximum hit count must be an int after trimming, or the element
                            // is skipped and the previous value stays.
                            generalAccount.setLdapMaxHits(Integer.parseInt(temp.trim()));
                            Log.i("TIR", "ldap max_hits: " + temp);
                        }
                        else if (parser.getName().equals("first_name"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapFirstNameField(temp.trim());
                            Log.i("TIR", "ldap first_name: " + temp);
                        }
                        else if (parser.getName().equals("last_name"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapLastNameField(temp.trim());
                            Log.i("TIR", "ldap last_name: " + temp);
                        }
                        else if (parser.getName().equals("middle_name"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapMiddleNameField(temp.trim());
                            Log.i("TIR", "ldap middle_name: " + temp);
                        }
                        else if (parser.getName().equals("department"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapDepartmentField(temp.trim());
                            Log.i("TIR", "ldap department: " + temp);
                        }
                        else if (parser.getName().equals("telephone_number"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapPhoneNumberField(temp.trim());
                            Log.i("TIR", "ldap telephone_number: " + temp);
                        }
                        else if (parser.getName().equals("short_number"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapShortNumberField(temp.trim());
                            Log.i("TIR", "ldap short_number: " + temp);
                        }
                        else if (parser.getName().equals("mobile"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapMobileNumberField(temp.trim());
                            Log.i("TIR", "ldap mobile: " + temp);
                        }
                        else if (parser.getName().equals("short_mobile"))
						{
							String temp = readText(parser);

                            generalAccount.setLdapShortMobileNumberField(temp.trim());
                            Log.i("TIR", "ldap short_mobile: " + temp);
                        }
                        else if (parser.getName().equals("mail"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapMailField(temp.trim());
                            Log.i("TIR", "ldap mail: " + temp);
                        }
                        else if (parser.getName().equals("title"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapTitleField(temp.trim());
                            Log.i("TIR", "ldap title: " + temp);
                        }
                        else if (parser.getName().equals("unique_id"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapUniqueIdField(temp.trim());
                            Log.i("TIR", "ldap unique_id: " + temp);
                        }
                        else if (parser.getName().equals("presence_id"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapPresenceIdField(temp.trim());
                            Log.i("TIR", "ldap presence_id: " + temp);
                        }
                        else if (parser.getName().equals("avatar"))
						{
							String temp = readText(parser);
                            generalAccount.setLdapPhotoField(temp.trim());
                            Log.i("TIR", "ldap avatar: " + temp);
                        }

                        else if (parser.getName().equals("avatar_url"))
                        {
                            String temp = readText(parser);
                            // Stored on the general account even though the name does not mention
                            // LDAP; the avatar element above is the separate LDAP field setting.
                            generalAccount.setAvatarUrl(temp.trim());
                            Log.i("TIR", "avatar_url: " + temp);
                        }



                        else if (parser.getName().equals("version")) {
                            String temp = readText(parser);
                            // The version and type elements describe an application upgrade and
                            // are stored on the current account, not on the general one.
                            accountCollection.get(accNum).setAppVersion(temp.trim());
                            Log.i("TIR", "upgrade version: " + temp);
                        }
                        else if (parser.getName().equals("type")) {
                            String temp = readText(parser);
                            // Any type text containing "mandatory" makes the upgrade mandatory;
                            // anything else, including an empty element, makes it optional.
                            accountCollection.get(accNum).setAppUpgradeMandatory(temp.trim().contains("mandatory"));
                            Log.i("TIR", "upgrade type: " + temp);
                        }
                        else if (parser.getName().equals("tsm_enabled")) {
                            String temp = readText(parser);
                            generalAccount.setTsmTunelEnabled(Boolean.parseBoolean(temp));
                            accountCollection.get(accNum).setTsmTunelEnabled(Boolean.parseBoolean(temp.trim()));
                            // Registration without the tunnel is switched on whenever this element
                            // is present, whatever its value.
                            accountCollection.get(accNum).setRegistrationWithoutTunel(true);
                            Log.i("TIR", "tsm enabled: " + temp);
                        }
                        else if (parser.getName().equals("port")) {
                            // Any element named port is taken as the tunnel port of the current
                            // account; the LDAP port comes only from the server element.
                            String temp = readText(parser);
                            accountCollection.get(accNum).setTsmTunelPort(Integer.parseInt(temp.trim()));
                            Log.i("TIR", "tsm port: " + temp);
                        }
                        else if (parser.getName().equals("tunel_ip")) {
                            String temp = readText(parser);
                            // The tunnel IP is written to both targets, and these are the values
                            // the backup IPs are later copied from.
                            generalAccount.setTsmTunelIp(temp.trim());
                            accountCollection.get(accNum).setTsmTunelIp(temp.trim());
                            Log.i("TIR", "tsm ip: " + temp);
                        }
                        else if (parser.getName().equals("redundancy_level")) {
                            String temp = readText(parser);
                            accountCollection.get(accNum).setTsmTunelRedundancy(Integer.parseInt(temp.trim()));
                            Log.i("TIR", "tsm redundancy: " + temp);
                        }
                        else if (parser.getName().equals("transport_type")) {
                            String temp = readText(parser);
                            accountCollection.get(accNum).setTsmTunelTransportType(temp.trim());
                            Log.i("TIR", "tsm transport type: " + temp);
                        }
                        else if (parser.getName().equals("sip_server_ip")) {
                            String temp = readText(parser);
                            accountCollection.get(accNum).setTsmTunelServerIp(temp.trim());
                            // The account value is written first, so if the account lookup throws,
                            // the general tunnel server IP is not set.
                            generalAccount.setTsmTunelServerIp(temp.trim());
                            Log.i("TIR", "tsm tunel server ip: " + temp);
                        }
                        else if (parser.getName().equals("public_ip_service_url")) {
                            String temp = readText(parser);
                            generalAccount.setPublicIpServiceUrl(temp.trim());
                            Log.i("TIR", "tsm public ip service url: " + temp);
                        }
                        else if (parser.getName().equals("number") && isCallCenterCall) {
                            String temp = readText(parser);
                            generalAccount.setCallCenterCallNumber(temp.trim());
                            Log.i("TIR", "call_center_call_number: " + temp);
                        }
                        else if (parser.getName().equals("balance_ussd")) {
                            String temp = readText(parser);
                            generalAccount.setBalanceNumber(temp.trim());
                            Log.i("TIR", "balance_ussd: " + temp);
                        }
                        else if (parser.getName().equals("remaining_minutes_ussd")) {
                            String temp = readText(parser);
                            generalAccount.setRemainingMinutesNumber(temp.trim());
                            Log.i("TIR", "remaining_minutes_ussd: " + temp);
                        }
                        else if (parser.getName().equals("recharge_button_url")) {
                            String temp = readText(parser);
                            generalAccount.setRechargeButtonUrl(temp.trim());
                            Log.i("TIR", "recharge_button_url: " + temp);
                        }
                        else if (parser.getName().equals("test_call_enabled")) {
                            String temp = readText(parser);
                            // Only the flag is stored here; the test call number comes from a
                            // number element inside <test_call>.
                            generalAccount.setTestCallEnabled(Boolean.parseBoolean(temp.trim()));
                        }
                        else if (parser.getName().equals("number") && isTestCall) {
                            String temp = readText(parser);
                            generalAccount.setTestCallNumber(temp.trim());
                        }
                        else if (parser.getName().equals("vpn_enabled")) {
                            String temp = readText(parser);
                            // The VPN flag and the configuration text are stored per account, with
                            // nothing written to the general account.
                            accountCollection.get(accNum).setVpnTunelEnabled(Boolean.parseBoolean(temp.trim()));
                            Log.i("TIR", "vpn enabled: " + temp);
                        }
                        else if (parser.getName().equals("vpn_config")) {
                            String temp = readText(parser);
                            accountCollection.get(accNum).setVpnTunelUrl(temp.trim());
                            Log.i("TIR", "vpn tunel url: " + temp);
                        }
					}
					else if(parser.getEventType() == XmlPullParser.END_TAG)
					{
                        // Closing an account hands it the collected terminals and resets the
                        // terminal list and index for the next account. accNum is kept, so leaves
                        // after </account> still address the account just closed.
                        if (parser.getName().equals("account"))
                        {
                            isAccount = false;

                            accountCollection.get(accNum).setTerminals(terminals);
                            terminals.clear();
                            terminalNum = -1;
                        }
                        else if (parser.getName().equals("ldap"))
                        {
                            // Closing a section only clears its flag; any values already stored
                            // stay in place.
                            isLdap = false;
                            Log.i("TIR", "ldap stop");
                        }
                        else if (parser.getName().equals("call_center_call"))
                        {
                            isCallCenterCall = false;
                            Log.i("TIR", "call_center_call stop");
                        }
                        else if (parser.getName().equals("test_call"))
                        {
                            isTestCall = false;
                            Log.i("TIR", "test_call stop");
                        }
                    }
				} catch (Exception e) {
					// an invalid element is skipped, parsing continues with the next event
				}


			}

            // Runs once after the whole document, so only the general account and the last parsed
            // account get a backup IP. A document with no <account> at all fails.
            if (accNum < 0) {
                return false;
            }
            // The general account's tunnel flag decides the backup for both the general account
            // and the last account, so an account's own tsm_enabled value is not consulted here.
            if (generalAccount.isTsmTunelEnabled()) {
                generalAccount.setTsmTunelIpBackup(generalAccount.getTsmTunelIp());
                accountCollection.get(accNum).setTsmTunelIpBackup(accountCollection.get(accNum).getTsmTunelIp());
            }
            else {
                // With the tunnel disabled, the backups are set to an empty string rather than
                // being left at their earlier values.
                generalAccount.setTsmTunelIpBackup("");
                accountCollection.get(accNum).setTsmTunelIpBackup("");
            }


		} catch (XmlPullParserException e) {
			// Parser errors and read errors abort the whole parse and return false; values already
			// copied before the failure stay in the objects.
			Log.e("ThreadedHttpRequest", e.getMessage());
			return false;
		} catch (IOException e) {
			Log.e("Exception", e.getMessage());
			return false;
		}

		// Reached only after a full parse, where the earlier return ensures accNum is at least 0.
		// If pbx_feature_codes_enabled appeared nowhere, the last account gets PBX feature codes
		// switched off; if it appeared in any account, every account keeps its parsed state.
		if (!isVccTag) {
            accountCollection.get(accNum).setPbxEnabled(false);
        }

		// True means the document was read to the end and held at least one account, even if some
		// elements were skipped along the way.
		return true;
	}
}
