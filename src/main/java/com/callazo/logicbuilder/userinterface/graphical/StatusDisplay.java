package com.callazo.logicbuilder.userinterface.graphical;

/**
 * A <code>StatusDisplay</code> is responsible for displaying status
 * information to the user. These calls must be made on the Swing thread.
 *
 */
public interface StatusDisplay
{
   /**
    * Displays the given status <code>text</code> which will remain until
    * erased by another call to
    * {@link com.callazo.logicbuilder.userinterface.graphical.StatusDisplay#displayStatus(String) displayStatus}
    * or {@link com.callazo.logicbuilder.userinterface.graphical.StatusDisplay#displayStatusTemporarily(String) displayStatusTemporarily}.
    *
    * @param text   the <code>String</code> to display.
    */
   public void displayStatus(String text);

   /**
    * Displays the given status <code>text</code> for a limited period
    * of time.
    *
    * @param text   the text to display.
    */
   public void displayStatusTemporarily(String text);
}
