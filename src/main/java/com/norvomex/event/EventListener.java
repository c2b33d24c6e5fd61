/*
 * Receives an event id with its data from EventCenter.fire.
 */
package com.norvomex.event;

public interface EventListener {

    void onEvent(int eventId, Object data);
}
