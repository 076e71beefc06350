// Stand-in for the SIP/IMS stack library (its services), written from the app's callers.
package org.fenvavia.ngn.services.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenvavia.ngn.NgnApplication;
import org.fenvavia.ngn.model.NgnHistoryEvent;
import org.fenvavia.ngn.model.NgnHistoryEvent.StatusType;
import org.fenvavia.ngn.services.INgnHistoryService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NgnHistoryService implements INgnHistoryService {
    private static final String TAG = NgnHistoryService.class.getCanonicalName();

    private final SharedPreferences mPreferences;
    // Newest first; the app walks it on its own threads while the main thread adds.
    private final List<NgnHistoryEvent> mEvents = new CopyOnWriteArrayList<NgnHistoryEvent>();
    private final ObservableEvents mObservableEvents = new ObservableEvents();

    public NgnHistoryService() {
        mPreferences = NgnApplication.getContext().getSharedPreferences("ngn_history", Context.MODE_PRIVATE);
        try {
            final JSONArray events = new JSONArray(mPreferences.getString("events", "[]"));
            for (int i = 0; i < events.length(); i++) {
                final JSONObject event = events.getJSONObject(i);
                final NgnHistoryEvent historyEvent = new NgnHistoryEvent(StatusType.valueOf(event.getString("status")),
                        event.getString("remoteParty"), event.getLong("startTime"), event.getLong("endTime"));
                historyEvent.setSeen(event.getBoolean("seen"));
                mEvents.add(historyEvent);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot read the history", e);
        }
    }

    @Override
    public List<NgnHistoryEvent> getEvents() {
        return mEvents;
    }

    @Override
    public void addEvent(NgnHistoryEvent event) {
        mEvents.add(0, event);
        changed();
    }

    @Override
    public void deleteEvent(int location) {
        mEvents.remove(location);
        changed();
    }

    @Override
    public void clear() {
        mEvents.clear();
        changed();
    }

    @Override
    public Observable getObservableEvents() {
        return mObservableEvents;
    }

    private void changed() {
        final JSONArray events = new JSONArray();
        try {
            for (NgnHistoryEvent historyEvent : mEvents) {
                events.put(new JSONObject()
                        .put("status", historyEvent.getStatus().name())
                        .put("remoteParty", historyEvent.getRemoteParty())
                        .put("startTime", historyEvent.getStartTime())
                        .put("endTime", historyEvent.getEndTime())
                        .put("seen", historyEvent.isSeen()));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Cannot write the history", e);
        }
        mPreferences.edit().putString("events", events.toString()).commit();
        mObservableEvents.changed();
    }

    private static class ObservableEvents extends Observable {
        void changed() {
            setChanged();
            notifyObservers();
        }
    }
}
