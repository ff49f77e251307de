/*
 * Builds Intercom events for a user, stamped with the current time, typically named with one of
 * the password-reset constants.
 */
package cc.veltaza.platform.providers;

import io.intercom.api.Event;

public class IntercomEvent {

    public static String REQUEST_PASSSWORD_RESET = "requested-password-reset";
    public static String PERFORM_PASSWORD_RESET = "completed-password-reset";

    public static Event create(Long userId, String type) {
        Event event = new Event();
        // Integer division turns epoch milliseconds into whole seconds, e.g. 1999 ms gives 1.
        event.setCreatedAt(System.currentTimeMillis() / 1000);
        event.setEventName(type);
        // String concatenation turns a null userId into the text "null".
        event.setUserID("" + userId);
        return event;
    }
}
