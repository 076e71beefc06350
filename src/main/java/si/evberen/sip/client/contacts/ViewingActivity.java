/*
 * Opened with a contact data URI, it reads a phone number from that row and, on each resume,
 * either places a voice call and opens the call screen, stores the number to be dialled after
 * login, or falls back to the main screen when no number was found. The number is read once in
 * onCreate and kept in a field so onResume can use it.
 */
package si.evberen.sip.client.contacts;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import org.fenvavia.ngn.sip.NgnAVSession;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Constants;

public class ViewingActivity extends Activity {

    /**
     * Stays empty if the contact row has no number, which sends the user to MainActivity instead
     * of calling.
     */
    private String phoneToMake = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_activity);
        Intent intent = getIntent();
        // Extract the URI from the Intent
        Uri contactUri = intent.getData();
        phoneToMake = getPhoneNumber(contactUri);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The manifest marks this activity noHistory, so it leaves the back stack once the call
        // screen covers it and places the call only once.
        preformCall(phoneToMake);
    }


    private String getPhoneNumber(Uri contactUri) {
        String phoneNumber = "";
        ContentResolver cr = getContentResolver();
        // A null projection fetches all columns; only DATA2 of the first row is read, and an empty
        // result keeps the empty string.
        Cursor cursor = cr.query(contactUri, null,null, null, null);
        if(cursor.moveToFirst()){
            phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA2));
        }
        cursor.close();
        return phoneNumber;
    }


    private void preformCall(String phone){
        //If you dont have valid phone number dont make call
        if(TextUtils.isEmpty(phone)){
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }else {
            // Calls directly only when registered; otherwise the number is kept on
            // EvberenSipClient and the main screen opens.
            if (Engine.getInstance().isRegisteredCollection()) {
                //make the call
                NgnAVSession session = Engine.getInstance().makeVoiceCall(phone, EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount());
                // With a null session no call screen is opened.
                if (session != null) {
                    Intent in = new Intent();
                    in.setClass(EvberenSipClient.getContext(), CallScreenActivity.class);
                    in.putExtra(Constants.CALL_SESSION_ID, session.getId());
                    in.putExtra(Constants.CALL_TYPE, Constants.NEW_OUTGOING_CALL);
                    startActivity(in);
                }
            } else {
                //login and make call afterwards
                EvberenSipClient.setCallToMake(phone);
                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }
}
