/*
 * Adds an editable flag to ControlBase, and the control's border width follows from that flag.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control;

import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.control.support.Location;

/**
 * Implements base Editable Control functionality
 */
public abstract class EditableControlBase extends ControlBase implements Editable {
    /**
     * Starts as false, and the no-arg constructor leaves it that way.
     */
    private boolean editable = false;
    
    protected EditableControlBase() {
	}
    
    protected EditableControlBase(String id, Location location, boolean editable) {
		super(id, location);
        this.editable = editable;
    }

    @Override
	public Boolean isEditable() {
		return editable;
	}
	
    @Override
	public void setEditable(Boolean editable) {
		// The parameter is a Boolean but the field is primitive, so passing null throws a
		// NullPointerException when it is unboxed.
		this.editable = editable;
	}
    
    /**
     * Gets the border width for this control.
     *
     * @return 2 for an editable control, otherwise 1.
     */
    @Override
    public int fetchBorderWidth() {
    	if( isEditable() )
    		return 2;
    	else
    		return 1;
    }
    

}
