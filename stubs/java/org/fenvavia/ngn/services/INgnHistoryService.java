// Stand-in for the SIP/IMS stack library (its services), written from the app's callers.
package org.fenvavia.ngn.services;

import java.util.List;
import java.util.Observable;

import org.fenvavia.ngn.model.NgnHistoryEvent;

public interface INgnHistoryService {
    List<NgnHistoryEvent> getEvents();

    void addEvent(NgnHistoryEvent event);

    void deleteEvent(int location);

    void clear();

    Observable getObservableEvents();
}
