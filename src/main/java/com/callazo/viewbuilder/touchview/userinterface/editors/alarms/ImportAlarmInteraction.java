/*
 * Callback interface whose only method receives an error reported as a String.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.alarms;

public interface ImportAlarmInteraction {
    public void reportError(String exception);
}
