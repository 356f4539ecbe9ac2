package com.callazo.green.common.dluux.element.validation;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;

/**
 * This abstract class provides functionality that may be common across different FieldValidators
 */
public abstract class BaseValidator implements Validate
{
    protected boolean allowCharacters = true;
    protected String  characterSet;
    protected JComponent component = null;
    protected Popup validationPopup = null;
    protected JToolTip validationTip = null;
    protected Timer timer = null;

    protected static final Color VALIDATION_TIP_FOREGROUND_COLOR = new Color( 244, 52, 0 );

    /**
     * Constructor
     * @param component The component being validated by this FieldValidator
     * @param characterSet The set of characters allowed to be entered in the text field or combo box
     * @param allowCharacters Are the characters in this data object to be excluded from the text field or combo box
     */
    protected BaseValidator( JComponent component, String characterSet, boolean allowCharacters )
    {
        this.component     = component;
        this.characterSet     = characterSet;
        this.allowCharacters     = allowCharacters;

        // Validation tooltips should stop showing after a few seconds
        timer = new Timer( 4000, new TimerAction() );
        // The timer fires once, four seconds after start, so each tip hides itself once instead of
        // repeatedly.
        timer.setRepeats( false );
    }

    /**
     * Do all the characters in the string exist in the set of characters for this object
     * @param testString The string to test
     * @return  true or false depending upon whether all characters are in the set or not.
     */
    protected boolean allCharsInTheSet( String testString )
    {
        boolean result = true ;
        char    ch     = ' ';

      // The loop stops at the first character missing from the set; an empty string yields true.
      // characterSet must be non-null, so call isSetCheckNeeded first.
      for( int i=0; (i<testString.length()) && result; i++ )
        {
             ch = testString.charAt( i );
          // If the character does not exist in the character set, then return false
          if( characterSet.indexOf( ch ) < 0 )
          {
              result = false ;
          }
        }

        return( result );
    }

    /**
     * Do any of the characters in the string exist in the set of characters for this object
     * @param testString The string to test
     * @return  true or false depending upon whether any characters are in the set or not.
     */
    protected boolean anyCharsInTheSet( String testString )
    {
        boolean result = false ;
        char    ch     = ' ';

      // The loop stops at the first match; an empty string yields false. characterSet must be
      // non-null here too.
      for( int i=0; (i<testString.length()) && !result; i++ )
        {
             ch = testString.charAt( i );
          // If the character exists in the character set, then return true
          if( characterSet.indexOf( ch ) > -1 )
          {
              result = true ;
          }
      }

        return( result );
    }

    /**
     * Is checking the character set required.
     * @return true if checking is required, false otherwise
     */
    protected boolean isSetCheckNeeded()
    {
        // Only need to check set if one exists
        if( characterSet != null )
        {
            return( true );
        }
        else
        {
            return( false );
        }
    }

    /**
     * Validation method
     * @param enteredString The string to be validated
     * @return True if the string is valid, false otherwise
     */
    abstract public boolean isValid( String enteredString );

    /**
     * Returns the error message for this validator; empty by default.
     */
    public String getErrorMessage() {
        return "";
    }

    /**
     * Raises a hint to the user that there is something wrong with the input by popping up a tooltip near the component.
     * @param validationTipText The text to display inside of the tooltip.
     */
    protected void popupValidationTip( String validationTipText )
    {

        // Can't have multiple tool tips popped up on a component
        hideValidationTip();

        // Only attempt to display a tip if our primary component is showing AND we've got a message to display
        if ( (component.isShowing() == true) && (validationTipText != null) && (validationTipText.length() > 0) )
        {

            // Create the tool tip.  Set the text and foreground color of the tool tip.
            validationTip = component.createToolTip();
            validationTip.setTipText( validationTipText );
            validationTip.setForeground( VALIDATION_TIP_FOREGROUND_COLOR );

            // Ensure the tip is sized correctly
            validationTip.getPreferredSize();

            // Determine where to display the tip
            Point componentLocation = component.getLocationOnScreen();
            // The tip sits 10 pixels right of the component's left edge and 10 pixels below its
            // bottom edge, in screen coordinates.
            Point tooltipLocation = new Point( componentLocation.x + 10, componentLocation.y + component.getHeight() + 10 );

            // Display the tip
            PopupFactory popupFactory = PopupFactory.getSharedInstance();
            // The popup is created only after getLocationOnScreen, which needs the component to be
            // showing; the isShowing check above guards this.
            validationPopup = popupFactory.getPopup( component, validationTip, tooltipLocation.x, tooltipLocation.y );
            validationPopup.show();

            // Start timer so that the tip goes away automatically
            timer.start();
        }
    }

    /**
     * Removes any tooltip currently being displayed by this FieldValidator.
     */
    protected void hideValidationTip()
    {
        if (validationPopup != null)
        {
            // The popup is nulled after hiding so a second call does nothing but stop the timer.
            validationPopup.hide();
            validationPopup = null;
            if (validationTip != null)
                validationTip.getUI().uninstallUI( validationTip );
        }
        // Stopping the timer here keeps a stale timer from hiding a tip that was shown later.
        if ( timer.isRunning() == true )
            timer.stop();
    }

    /**
     * Simple action listener for tooltips
     */
    protected class TimerAction implements ActionListener
    {
        /**
         * This runs on the event dispatch thread when the timer fires, so hiding the popup here is
         * safe for Swing.
         */
        public void actionPerformed( ActionEvent event )
        {
            // Make sure the tooltip is hidden
            hideValidationTip();
        }
    }
}
