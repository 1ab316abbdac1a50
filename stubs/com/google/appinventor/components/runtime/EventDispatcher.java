// Stands in for App Inventor's runtime, which no registry serves: raises a component's events.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
    private EventDispatcher() {
    }

    /**
     * Hands the event to the component's screen and tells whether the screen handled it.
     */
    public static boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        // App Inventor looks up registered handlers first; this stub always forwards to the
        // screen.
        return component.form.dispatchEvent(component, eventName, args);
    }
}
