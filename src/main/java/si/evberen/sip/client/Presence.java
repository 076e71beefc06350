/*
 * Keeps the user's own presence in step across a status spinner in the sliding menu, the saved
 * general-account preferences and presence publications through the publication session. A single
 * instance binds an adapter over a static statuses list, restores the saved selection and note,
 * and, when the account is RCS-enabled, listens for selections so it can publish and save them.
 * Much of the state is position-based: the list, the spinner, previousPresencePosition and the
 * saved status index all refer to the same indices, so inserting or removing entries shifts every
 * one of them. Do-not-disturb is sent on its own path as an XML feature body, not through the
 * presence publish path.
 */
package si.evberen.sip.client;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.fenvavia.ngn.services.INgnAccountService;
import org.fenvavia.ngn.services.INgnSipService;
import org.fenvavia.ngn.sip.NgnSubscriptionSession;
import org.fenvavia.ngn.utils.NgnAccountEntry;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.FeatureCodesSettings;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.PresenceData;
import si.evberen.sip.client.dialogs.PresenceNoteDialogFragment;
import si.evberen.sip.client.fragments.SlidingMenuFragment;
import si.evberen.sip.client.session.MyPublicationSession;
import si.evberen.sip.client.session.MySubscriptionSession;

public class Presence implements AdapterView.OnItemSelectedListener {
    private static final String TAG = "Presence";
    
    private Activity activity;

    private static Presence instance;

    private static GeneralAccount generalAccount;
    /**
     * Shared by every instance and backing the adapter. It is filled once, so its order
     * (Available, Away, Busy, DoNotDisturb, Invisible, EditMoodNote) fixes the indices held in
     * previousPresencePosition and in the saved preferences.
     */
    private static List<Status> statuses = new ArrayList<>();
    private static ArrayAdapter<Status> adapter;

    public static Spinner presenceSpinner;
    private static TextView presenceMoodNote;

    /**
     * Spinner index of the last status the user settled on. onItemSelected compares against it to
     * ignore callbacks that reselect it, and it is used to restore the spinner after the mood-note
     * entry or after the automatic on-the-phone entry.
     */
    public static int previousPresencePosition;
    private String previousPresenceStatus;
    /**
     * False until the first selection callback, which is skipped so that the selection made by
     * loadStatus is not published again.
     */
    private boolean spinnerInitialized = false;

    /**
     * Each status pairs a label string, an icon drawable and a raw XML resource used for
     * publishing. ClientAway and ClientDefinedOffline are never put in the spinner list and serve
     * only the client-defined publish methods. OnThePhone is inserted at runtime. Constant names
     * are compared case-insensitively with status strings elsewhere.
     */
    public enum Status {
        Available(R.string.available, android.R.drawable.presence_online, R.raw.available),
        Away(R.string.away, android.R.drawable.presence_away, R.raw.away),
        ClientAway(R.string.away, android.R.drawable.presence_away, R.raw.cd_away),
        ClientDefinedOffline(R.string.offline_notification, android.R.drawable.presence_offline, R.raw.cd_offline),
        Invisible(R.string.invisible, android.R.drawable.presence_invisible, R.raw.offline),
        Busy(R.string.busy, android.R.drawable.presence_busy, R.raw.busy),
        OnThePhone(R.string.on_the_phone, R.drawable.ic_menu_log_dialed_calls, R.raw.available),
        DoNotDisturb(R.string.dnd, android.R.drawable.presence_busy, R.raw.dnd),
        EditMoodNote(R.string.edit_mood_note, R.drawable.ic_textsms_black_24dp, R.raw.available);

        private int statusTextId, iconId, publishDataId;

        Status(int statusTextId, int iconId, int publishDataId) {
            this.statusTextId = statusTextId;
            this.iconId = iconId;
            this.publishDataId = publishDataId;
        }

        private int getStatusTextId() {
            return statusTextId;
        }

        private int getIconId() {
            return iconId;
        }

        private int getPublishDataId() {
            return publishDataId;
        }
    }

    public static Presence getInstance() {
        if (instance == null) {
            instance = new Presence(); // Making the object for the very first time...
        }
        return instance;
    }

    /**
     * Drops any previous instance and builds a new one, which re-reads the spinner and note views
     * and rebinds the adapter. The flag value is not used.
     */
    public static Presence getInstance(boolean refresh) {
        instance = null;
        instance = new Presence(); // Always recreate the object
        return instance;
    }

    private Presence() {
        activity = MainActivity.getActivity();

        presenceSpinner = SlidingMenuFragment.getPresenceSpinner();
        presenceMoodNote = SlidingMenuFragment.getPresenceMoodNote();

        // init
        if (adapter == null) {

            // The adapter is static, so the list is filled only on the first construction; later
            // constructions reuse it rather than adding duplicate entries.
            statuses.add(Status.Available);
            statuses.add(Status.Away);
            statuses.add(Status.Busy);
            statuses.add(Status.DoNotDisturb);
            statuses.add(Status.Invisible);
            statuses.add(Status.EditMoodNote);
        }
        
        // A new adapter is built on every construction, over the same shared list.
        adapter = new SpinnerAdapter(activity, R.layout.presence_spinner_row, android.R.id.text1, statuses);

        // Without RCS the spinner is disabled and gets no listener, so the user cannot change
        // status, and loadStatus forces Invisible.
        if (EvberenSipClient.isAccountRcsEnabled()) {
            adapter.setNotifyOnChange(true);
            presenceSpinner.setAdapter(adapter);
            presenceSpinner.setOnItemSelectedListener(this);
            loadStatus();
        } else {
            presenceSpinner.setEnabled(false);
            presenceSpinner.setAdapter(adapter);
            loadStatus();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The first callback after construction only arms the flag, so the selection restored by
        // loadStatus is not treated as a user choice.
        if (!spinnerInitialized) {
            spinnerInitialized = true;
        } else {
            // A callback for the already chosen position (for example after setSelection restores
            // it) or for the automatic on-the-phone entry does nothing.
            if (previousPresencePosition != position && statuses.get(position) != Status.OnThePhone) {

                // Enum toString is the constant name here, so this string matches the name checks
                // below and the status string tracked in previousPresenceStatus.
                String selectedStatus = statuses.get(position).toString();

                if (selectedStatus.equalsIgnoreCase(Status.EditMoodNote.name())) {
                    // The mood-note entry is an action, not a status. It opens the note dialog and
                    // snaps the spinner back to the previous position, and the position check
                    // above then ignores the callback that this causes.
                    PresenceNoteDialogFragment newFragment = new PresenceNoteDialogFragment();
                    newFragment.show(activity.getFragmentManager(), "note");
                    presenceSpinner.setSelection(previousPresencePosition);
                } else {
                    // Switch DND on when "Dnd" is selected, off when leaving "Dnd"
                    if (selectedStatus.equalsIgnoreCase(Status.DoNotDisturb.toString())) {
                        sendDndPublish(true);
                    } else if (previousPresenceStatus.equalsIgnoreCase(Status.DoNotDisturb.toString())) {
                        sendDndPublish(false);
                    }

                    // If the selected presence status is NOT "Dnd", or NOT "On the phone". "On the phone" status is set via "setOnThePhoneStatus()" method
                    if (!selectedStatus.equalsIgnoreCase(Status.DoNotDisturb.toString()) && !selectedStatus.equalsIgnoreCase(Status.OnThePhone.toString())) {
                        previousPresencePosition = position;
                        previousPresenceStatus = selectedStatus;

                        publish();
                        saveStatus();
                    } else {
                        // Only DoNotDisturb reaches this branch, because OnThePhone is filtered
                        // out earlier. The position is recorded with no presence publish or save,
                        // since its state already went out through sendDndPublish.
                        previousPresencePosition = position;
                        previousPresenceStatus = selectedStatus;
                    }
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public void setDndStatus() {
        // The previous position is set before the selection so that the resulting onItemSelected
        // sees an unchanged position and sends no second DND request.
        previousPresencePosition = this.findStatusPosition(Status.DoNotDisturb);
        previousPresenceStatus = Status.DoNotDisturb.toString();
        presenceSpinner.setSelection(this.findStatusPosition(Status.DoNotDisturb));
    }

    public void setOnThePhoneStatus() {
        // Puts the automatic entry first and locks the spinner while a call is active. Every other
        // adapter entry moves down one place until removeAutoStatus takes it out again.
        adapter.insert(Status.OnThePhone, 0);

        presenceSpinner.setSelection(0);
        presenceSpinner.setEnabled(false);

        publish();
    }

    public boolean setOfflineStatus() {
        // Publishes the second-to-last entry. With the six default entries that is index 4,
        // Invisible.
        return publish(statuses.get(statuses.size() - 2));
    }

    public boolean sendClientDefinedAway() {
        // Publishes the client-defined away state with the current mood note. The spinner
        // selection is left as it is.
        String note = (String) presenceMoodNote.getText();
        return sendPublish(Status.ClientAway, note);
    }

    public void removeAutoStatus() {
        // Assumes the first entry is the automatic one added by setOnThePhoneStatus. It removes
        // that entry, restores the previous selection, re-enables the spinner and republishes.
        adapter.remove(adapter.getItem(0));

        presenceSpinner.setSelection(previousPresencePosition);

        presenceSpinner.setEnabled(true);

        publish();
    }

    /**
     * Applies a status reported for the user's own identity. The first entry whose name matches,
     * ignoring case, is selected and its note is shown. If nothing matches, the selection and note
     * stay unchanged, but the current selection is still saved.
     */
    public void setOwnStatus(PresenceData presence) {
        Status status = statuses.get(presenceSpinner.getSelectedItemPosition());

        int index = 0;
        for (Status item : statuses) {
            if (presence.getStatus().equalsIgnoreCase(item.name())) {
                spinnerInitialized = false;
                // The listener is detached and the flag reset so this programmatic selection is
                // not published back. Both are restored after the loop.
                presenceSpinner.setOnItemSelectedListener(null);
                presenceSpinner.setSelection(index, false);
                previousPresencePosition = index;

                presenceMoodNote.setText(presence.getNote());
                Presence.setNoteVisibility(presence.getNote());

                break;
            }
            index++;
        }

        saveStatus();
        spinnerInitialized = true;
        presenceSpinner.setOnItemSelectedListener(this);
    }

    public boolean publish() {
        // Publishes whatever the spinner currently shows, together with the current note text.
        Status status = (Status) presenceSpinner.getSelectedItem();
        String note = (String) presenceMoodNote.getText();
        return sendPublish(status, note);
    }

    public boolean publish(Status status) {
        // The spinner is moved to the second-to-last entry whatever status is passed; only the
        // status argument is sent.
        presenceSpinner.setSelection(statuses.size() - 2);
        String note = (String) presenceMoodNote.getText();
        return sendPublish(status, note);
    }

    private boolean sendPublish(Status status, String note) {

        List<INgnAccountService> accountServiceCollection = Engine.getInstance().getAccountServiceCollection();
        MyPublicationSession publicationSession = MyPublicationSession.getInstance();

        boolean success = false;
        // Accounts, account services and SIP services are paired by index, so the three
        // collections must be in the same order. Only RCS-enabled, registered accounts publish.
        for (int i = 0; i < accountServiceCollection.size(); i++) {
            Account account = EvberenSipClient.getAllAccountPreferences().get(i);

            if (account.isRcsEnabled() && account.isAccountRegistered()) {
                INgnSipService service = Engine.getInstance().getSipServiceCollection().get(i);

                // success is overwritten for each qualifying account, so it reports the last one;
                // with no qualifying account it stays false.
                success = publicationSession
                        .publishPresenceStatus(service.getSipStack(),
                                accountServiceCollection.get(i)
                                        .getString(NgnAccountEntry.IDENTITY_IMPU, ""),
                                status,
                                note,
                                getXmlFromResource(status.getPublishDataId()));
            }
        }

        return success;
    }

    public boolean sendDndPublish(boolean dndStatus) {
        // The DND XML resource is a format template: the first placeholder gets the user's IMPU,
        // the second gets "true" or "false".
        String xml = getXmlFromResource(Status.DoNotDisturb.getPublishDataId());
        String payload = String.format(xml, Engine.getInstance().getImpu(), String.valueOf(dndStatus));

        // The DND state travels as the body of an outgoing subscription with the FeatureWithXml
        // event package, not as a presence publication.
        NgnSubscriptionSession session =
                NgnSubscriptionSession.createOutgoingSession(Engine.getInstance().getSipStack(),
                        Engine.getInstance().getImpu(),
                        NgnSubscriptionSession.EventPackageType.FeatureWithXml);

        session.setFromUri(Engine.getInstance().getImpu());

        return session.subscribe(payload.getBytes(), null, null);
    }

    public boolean sendClientDefinedOfflinePresenceStatus() {
        return sendPublish(Status.ClientDefinedOffline, "");
    }

    public void loadStatus() {
        generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));

        int statusIndex;
        
        // An active DND feature code overrides the saved status index, and a non-RCS account then
        // overrides both with Invisible.
        if (FeatureCodesSettings.getInstance().isDoNotDisturbOn()) {
            statusIndex = this.findStatusPosition(Status.DoNotDisturb);
        } else {
            statusIndex = generalAccount.getPresenceStatus();
        }

        String note = generalAccount.getPresenceNote();

        if (!EvberenSipClient.isAccountRcsEnabled()) {
            statusIndex = this.findStatusPosition(Status.Invisible);
        }

        presenceSpinner.setSelection(statusIndex);
        presenceMoodNote.setText(note);
        setNoteVisibility(note);

        // Tracking state is taken from the index just applied, so a later callback for this same
        // position is ignored.
        previousPresencePosition = statusIndex;
        previousPresenceStatus = statuses.get(previousPresencePosition).toString();
    }

    /**
     * Stores the spinner index, not the status name, so the saved value only means the same status
     * while the list order is unchanged.
     */
    public static void saveStatus() {
        generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));

        generalAccount.setPresenceStatus(presenceSpinner.getSelectedItemPosition());
        generalAccount.setPresenceNote(presenceMoodNote.getText().toString());

        EvberenSipClient.saveGeneralAccountPreferences(generalAccount, GeneralAccount.getPreferencesTag(1));
    }

    public static void setNoteVisibility(String note) {
        // An empty note hides the whole note container rather than showing an empty line.
        if (note.isEmpty()) {
            SlidingMenuFragment.getPresenceNoteContainer().setVisibility(View.GONE);
        } else {
            SlidingMenuFragment.getPresenceNoteContainer().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Falls back to the offline icon. A null presence becomes "offline", which matches no constant
     * name, and any unknown string keeps the default. Matching ignores case and stops at the first
     * constant, so "away" gives Away's icon before ClientAway's.
     */
    public static int getStatusIcon(String presence) {
        int presenceIconId = android.R.drawable.presence_offline;

        if (presence == null) {
            presence = "offline";
        }

        for (Status status : Status.values()) {
            if (presence.equalsIgnoreCase(status.toString())) {
                presenceIconId = status.getIconId();
                break;
            }
        }
        return presenceIconId;
    }

    public String getXmlFromResource(int resourceXmlId) {
        // Reads a raw resource as UTF-8 text. On an IOException the result stays null, and the
        // stream is closed either way.
        InputStream stream = activity.getApplicationContext().getResources().openRawResource(resourceXmlId);
        String myData = null;
        try {
            myData = IOUtils.toString(stream, "UTF-8");
        } catch (IOException e) {
        }
        IOUtils.closeQuietly(stream);
        return myData;
    }

    public void subscribeToOwnStatus() {
        // Subscribes to the presence event package for the user's own IMPU.
        MySubscriptionSession.getInstance().subscribeToMe(Engine.getInstance().getImpu(), NgnSubscriptionSession.EventPackageType.Presence);
    }
    
    private int findStatusPosition(Status status) {
        // Returns -1 when the status is not in the list.
        return statuses.indexOf(status);
    }

    /**
     * Renders statuses in two forms: the closed spinner row, which shows the user's avatar, and
     * dropdown items with a label and an icon. Row views are reused through ViewHolder tags.
     */
    private class SpinnerAdapter extends ArrayAdapter<Status> {

        LayoutInflater inflater;
        int rowLayoutId;
        List<Status> statuses;

        public SpinnerAdapter(Activity context, int rowLayoutId, int id, List<Status> statuses) {
            super(context, id, statuses);

            // Assigns the outer class's activity field from the adapter's context.
            activity = context;
            this.rowLayoutId = rowLayoutId;
            this.statuses = statuses;
            inflater = context.getLayoutInflater();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return setItem(position, R.layout.presence_dropdown_item, parent, convertView); //drop down
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return setItem(position, rowLayoutId, parent, convertView); //not drop down
        }

        public View setItem(int position, int layoutId, ViewGroup parent, View convertView) {
            ViewHolder holder;

            // The layout id decides the branch: the row layout gets the avatar and the closed-view
            // rules, and anything else is treated as a dropdown item.
            if (layoutId == R.layout.presence_spinner_row) { // if not drop down
                if (convertView == null) {
                    convertView = inflater.inflate(layoutId, parent, false);
                    holder = new ViewHolder();

                    holder.text = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
                    holder.avatar = (ImageView) convertView.findViewById(R.id.sliding_menu_avatar);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Avatar order: the cached bitmap, else an asynchronous download from the saved
                // avatar URL, else the bundled default image.
                if (EvberenSipClient.personalAvatar != null) {
                    holder.avatar.setImageBitmap(EvberenSipClient.personalAvatar);
                } else {
                    // Get avatar url from GeneralAccount preferences
                    generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
                    String url = generalAccount.getAvatarUrl();
                    if (holder.avatar != null && url != null && !url.isEmpty()) {
                        new EvberenSipClient.DownloadImageTask(holder.avatar).execute(url);
                    } else if (holder.avatar != null) {
                        holder.avatar.setImageResource(R.drawable.avatar_48);
                    }
                }

                // Only with RCS does the closed row get a label and an icon.
                if (EvberenSipClient.isAccountRcsEnabled()) // We just set invisible, so doesn't need that
                {
                    holder.text.setText(getContext().getResources().getString(statuses.get(position).getStatusTextId()));
                    EvberenSipClient.setTypeface(holder.text);
                    holder.text.setSelected(true); //for automatic text scrolling
                    // The mood-note entry shows no icon in the closed row (background 0 clears
                    // it), although its dropdown item keeps one.
                    if (statuses.get(position) != Status.EditMoodNote) {
                        holder.icon.setBackgroundResource(statuses.get(position).getIconId());
                    } else {
                        holder.icon.setBackgroundResource(0);
                    }
                }
            } else { // is drop down
                if (convertView == null) {
                    convertView = inflater.inflate(layoutId, parent, false);
                    holder = new ViewHolder();

                    holder.text = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.text.setText(getContext().getResources().getString(statuses.get(position).getStatusTextId()));
                EvberenSipClient.setTypeface(holder.text);
                holder.text.setSelected(true); //for automatic text scrolling
                holder.icon.setBackgroundResource(statuses.get(position).getIconId());
            }

            return convertView;
        }

    }

    /**
     * Caches looked-up child views in the row's tag. The avatar stays null for dropdown items,
     * which never look it up.
     */
    static class ViewHolder {

        TextView text;
        ImageView icon, avatar;
    }
}
