package com.callazo.viewbuilder.touchview.foundation.view.screen.system;

/**
 * Implemented by system screens whose link parameters are edited in a dedicated editor.
 */
public interface LinkParameters {

    //---------------------------------------------------------------------------------------------------------------
    // getEditClass
    // Returns the class used to edit this type of screen.
    //---------------------------------------------------------------------------------------------------------------
    public Class getEditClass();
}
