/*
 * A screen-link control that also carries a function key, which copy() preserves and which decides
 * whether the control can take focus.
 */
package com.callazo.green.builder.foundation.entities.controls.bacview;

import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;

public class Bacview2ScreenLinkControl extends BacviewScreenLinkControl {
	public String getName() {
		return "bacview2-screen-link";
	}
	
    public Bacview2ScreenLinkControl() {}
    
    public Bacview2ScreenLinkControl(String expression, String linkText, BacviewScreen linkToScreen, boolean previousScreenLink,
    		BacviewConstants.FUNCTION_KEY functionKey) {
    	super(expression, linkText, linkToScreen, previousScreenLink);
        this.functionKey = functionKey;
    }
    
    @Override
    public Control copy() {
    	Bacview2ScreenLinkControl copy = new Bacview2ScreenLinkControl();
        // copy(copy) fills in the inherited link state before the function key is set on the new
        // instance.
        copy(copy);
        copy.functionKey = functionKey;
        return copy;
    }


    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean isFocusable(boolean editableOnly) {
        // When editableOnly is false, the link takes focus only if no function key is assigned.
        // When editableOnly is true it never takes focus.
        if (!editableOnly) {
            return functionKey == BacviewConstants.FUNCTION_KEY.NONE;
        }

        return false;
    }

}
