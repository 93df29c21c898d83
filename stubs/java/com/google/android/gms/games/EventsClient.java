// Stand-in for Play Games' events client: records the increments.
package com.google.android.gms.games;

public class EventsClient {
    public void increment(String eventId, int incrementAmount) {
        Games.calls.add("event " + eventId + " " + incrementAmount);
    }
}
