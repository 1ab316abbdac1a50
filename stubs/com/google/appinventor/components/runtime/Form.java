// Stands in for App Inventor's runtime, which no registry serves: the screen.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/**
 * An Activity that holds its components and receives the events they dispatch.
 */
public class Form extends Activity implements ComponentContainer {
    @Override
    public Activity $context() {
        return this;
    }

    @Override
    public Form $form() {
        return this;
    }

    /**
     * The screen's blocks: an app overrides this to handle its components' events, and tells
     * whether the event was handled.
     */
    public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
        // App Inventor's version also receives the component's name; this stub does not.
        return false;
    }
}
