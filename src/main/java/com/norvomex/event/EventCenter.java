/*
 * Process-wide singleton that maps integer event ids to lists of listeners. fire calls each
 * listener registered for an id, in the order they were added.
 */
package com.norvomex.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventCenter {

    private static final EventCenter instance = new EventCenter();

    private final HashMap<Integer, List<EventListener>> listeners = new HashMap<Integer, List<EventListener>>();

    public static EventCenter getInstance() {
	return instance;
    }

    public void addEventListener(int eventId, EventListener listener) {
	List<EventListener> list = listeners.get(eventId);
	if (list == null) {
	    list = new ArrayList<EventListener>();
	    listeners.put(eventId, list);
	}
	// The same listener can be added twice, and it is then called twice on each fire.
	list.add(listener);
    }

    public void fire(int eventId, Object data) {
	List<EventListener> list = listeners.get(eventId);
	// Firing an id with no listeners does nothing.
	if (list == null) {
	    return;
	}
	for (EventListener listener : list) {
	    listener.onEvent(eventId, data);
	}
    }
}
