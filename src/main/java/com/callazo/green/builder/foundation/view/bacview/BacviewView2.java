package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;

import java.util.ArrayList;

/**
 * Definitions and functionality particular to the Bacview 2 handheld hardware platform.
 */
public class BacviewView2 extends BacviewView
{
    public BacviewView2(ViewLibrarian parent, ViewDirector viewDirector,
                        ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo, FormatVersion formatVersion) {
        // Passes a new Bacview2Display to the shared BacviewView constructor, so the display
        // geometry for this view is fixed at construction and differs from other Bacview variants
        // only through that object.
        super(parent, viewDirector, actuatorsDirector, languageInfo, new Bacview2Display(), formatVersion);
    }

    /**
     * Performs the action associated with the release of a key.
     * @param buttonIDs ArrayList of identifiers for the keys being held.
     * @return true if a key action was taken, false if there was no action.
     */
    @Override
    protected boolean releaseButtonAction( ArrayList buttonIDs ) {
        // An FN combination is tested first, so a digit held together with FN opens the hot key
        // screen, while the same digit released alone falls into the digit branch below and does
        // nothing but return true.
        if (buttonIDs.contains("FN")) {
            // The digits are checked from 0 to 9, so if several digits are held with FN the lowest
            // one wins and only one hot key screen is set per release.
            if (buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_0)) {
                setHotKeysScreen(BacviewConstants.HOT_KEY.KEY_0);
                return true;
            } else if (buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_1)) {
                setHotKeysScreen(BacviewConstants.HOT_KEY.KEY_1);
                return true;
            } else if (buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_2)) {
                setHotKeysScreen(BacviewConstants.HOT_KEY.KEY_2);
                return true;
            } else if (buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_3)) {
                setHotKeysScreen(BacviewConstants.HOT_KEY.KEY_3);
                return true;
            } else if (buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_4)) {
                setHotKeysScreen(BacviewConstants.HOT_KEY.KEY_4);
                return true;
            } else if (buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_5)) {
                setHotKeysScreen(BacviewConstants.HOT_KEY.KEY_5);
                return true;
            } else if (buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_6)) {
                setHotKeysScreen(BacviewConstants.HOT_KEY.KEY_6);
                return true;
            } else if (buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_7)) {
                setHotKeysScreen(BacviewConstants.HOT_KEY.KEY_7);
                return true;
            } else if (buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_8)) {
                setHotKeysScreen(BacviewConstants.HOT_KEY.KEY_8);
                return true;
            } else if (buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_9)) {
                setHotKeysScreen(BacviewConstants.HOT_KEY.KEY_9);
                return true;
            }

            // a FN key combination was released, but it isn't in the list of what we care about
            return false;
        } else {
            // Digits, MUTE and PERIOD return true without acting, so the caller sees the release
            // as handled even though nothing changes on screen.
            if (buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_0) ||
                    buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_1) ||
                    buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_2) ||
                    buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_3) ||
                    buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_4) ||
                    buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_5) ||
                    buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_6) ||
                    buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_7) ||
                    buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_8) ||
                    buttonIDs.contains(BacviewConstants.HOT_KEY.KEY_9)) {	// key code for digit keys
                // it doesn't really do anything if one of these keys is pressed, aside from handle
                // the "hold" function.  The digits are used to enter numeric data.
                return true;

            } else if (buttonIDs.contains("MUTE")) {
                // mute doesn't do anything.
                return true;

            } else if (buttonIDs.contains("PERIOD")) {
                // period doesn't do anything.  the digits are used to enter numeric data
                return true;

            } else if (buttonIDs.contains("ENTER")) {
                // ENTER is checked before the function and arrow keys, so when ENTER is held with
                // any of them only the enter action runs.
                activateEnterKey();
                return true;

            } else if (buttonIDs.contains(BacviewConstants.FUNCTION_KEY.KEY_1)) {
                // Only one function key action runs per release; when several are held, the lowest
                // numbered one is used.
                activateFunctionKey(BacviewConstants.FUNCTION_KEY.KEY_1);
                return true;

            } else if (buttonIDs.contains(BacviewConstants.FUNCTION_KEY.KEY_2)) {
                activateFunctionKey(BacviewConstants.FUNCTION_KEY.KEY_2);
                return true;

            } else if (buttonIDs.contains(BacviewConstants.FUNCTION_KEY.KEY_3)) {
                activateFunctionKey(BacviewConstants.FUNCTION_KEY.KEY_3);
                return true;

            } else if (buttonIDs.contains(BacviewConstants.FUNCTION_KEY.KEY_4)) {
                activateFunctionKey(BacviewConstants.FUNCTION_KEY.KEY_4);
                return true;

            } else if (buttonIDs.contains(BacviewConstants.DIRECTION.UP)) {
                // Directional keys come last among the handled keys, so a held function key or
                // ENTER takes precedence over an arrow.
                activateDirectionalKey(BacviewConstants.DIRECTION.UP);
                return true;

            } else if (buttonIDs.contains(BacviewConstants.DIRECTION.DOWN)) {
                activateDirectionalKey(BacviewConstants.DIRECTION.DOWN);
                return true;

            } else if (buttonIDs.contains(BacviewConstants.DIRECTION.LEFT)) {
                activateDirectionalKey(BacviewConstants.DIRECTION.LEFT);
                return true;

            } else if (buttonIDs.contains(BacviewConstants.DIRECTION.RIGHT)) {
                activateDirectionalKey(BacviewConstants.DIRECTION.RIGHT);
                return true;

            } else
                // keyRelease was not hotkey (alone or with FN), not a digit, not period, not enter, not function, and not
                // an arrow key
                return false;    // there was nothing we needed to do for this key release

        }
    }

    // Interface Implementations - ViewType

    /** Returns the ViewType associated with this view.  */
    @Override
    public ViewType viewType() {
        // Callers use this value to distinguish this view from other Bacview views, so it must
        // stay bacView2 for this class.
        return ViewType.bacView2;
    }
}
