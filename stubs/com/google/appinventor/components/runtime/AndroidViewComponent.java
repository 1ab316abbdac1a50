// Stands in for App Inventor's runtime, which no registry serves: a component shown as a view.
package com.google.appinventor.components.runtime;

import android.view.View;

/**
 * Unlike App Inventor's class, this stub has no container constructor or size properties.
 */
public abstract class AndroidViewComponent {
    public abstract View getView();
}
