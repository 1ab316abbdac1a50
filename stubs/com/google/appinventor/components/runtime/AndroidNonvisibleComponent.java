// Stands in for App Inventor's runtime, which no registry serves: a component without a view.
package com.google.appinventor.components.runtime;

/**
 * Unlike App Inventor's class, this stub implements no Component interface.
 */
public abstract class AndroidNonvisibleComponent {
    protected final Form form;

    protected AndroidNonvisibleComponent(Form form) {
        this.form = form;
    }
}
