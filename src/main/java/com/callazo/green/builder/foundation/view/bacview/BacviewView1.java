package com.callazo.green.builder.foundation.view.bacview;

import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.foundation.view.ViewType;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.FormatVersion;

import java.util.ArrayList;

public class BacviewView1 extends BacviewView {

    /**
     * Constructor of the view
     * @param viewLibrarian the parent creating this view
     * @param viewDirector the registration/repository for this view
     * @param actuatorsDirector
     * @param vendorFormatVer version of view application
     */
    public BacviewView1(ViewLibrarian viewLibrarian, ViewDirector viewDirector, ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo, FormatVersion vendorFormatVer) {
        // Ties this view to its own display type, which sets the size, the buttons and the save
        // extension.
        super(viewLibrarian, viewDirector, actuatorsDirector, languageInfo, new Bacview1Display(), vendorFormatVer);
    }

    /**
     * Method to implement the view specific button activity upon release.
     * @param buttonIds button pressed
     * @return false if no button action was taken or needed
     */
    @Override
    protected boolean releaseButtonAction(ArrayList buttonIds)	{
        //cancel needs no further action
        if (buttonIds.contains(BacviewConstants.BUTTON_CANCEL))	{
            return true;
        } else if (buttonIds.contains(BacviewConstants.BUTTON_HOME))	{
            //go back to the home screen if that was the button
            activateHomeKey();
            return true;
        } else if (buttonIds.contains(BacviewConstants.BUTTON_ENTER))	{
            //else, do the enter behavior if that was hit
            activateEnterKey();
            return true;
        } else if (buttonIds.contains(BacviewConstants.DIRECTION.UP))	{
            //up needs no further action
            return true;
        } else if (buttonIds.contains(BacviewConstants.DIRECTION.DOWN))	{
            //down needs no further action
            return true;
        } else if (buttonIds.contains(BacviewConstants.DIRECTION.LEFT))	{
            //else, do the left arrow behavior if that was hit
            activateDirectionalKey(BacviewConstants.DIRECTION.LEFT);
            return true;
        } else if (buttonIds.contains(BacviewConstants.DIRECTION.RIGHT))	{
            //else, do the right arrow behavior if that was hit
            activateDirectionalKey(BacviewConstants.DIRECTION.RIGHT);
            return true;
        }
        // Returns false when no known button is in the list, so the caller can handle it.
        return false;
    }

    @Override
    protected void rebuildExecSpecificSystemScreens()	{
        // Builds the shared system screens first, then takes out the two this display does not
        // use.
        super.rebuildExecSpecificSystemScreens();
        //remove the time master and schedule screens
        removeScreen(getScreen("TIME MSTR"));
        removeScreen(getScreen("SCHED"));
    }

    @Override
    public ViewType viewType() {
        return ViewType.bacView1;
    }
}
