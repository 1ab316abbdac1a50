// Stands in for App Inventor's runtime, which no registry serves: what holds components.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/**
 * This stub lacks App Inventor's $add and child-size methods.
 */
public interface ComponentContainer {
    Activity $context();

    Form $form();
}
