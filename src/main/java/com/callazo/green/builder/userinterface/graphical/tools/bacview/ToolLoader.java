package com.callazo.green.builder.userinterface.graphical.tools.bacview;

import com.callazo.green.builder.foundation.view.View;

/**
* Interface giving a load method to any number of classes wanting to implement it.
*
*/
public interface ToolLoader {

    /**
    * This method loads the View passed in.
    *
    * @param context view to load.
    */
    void load(View context);

}
