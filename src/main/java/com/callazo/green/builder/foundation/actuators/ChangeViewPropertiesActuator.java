/*
 * Applies a view-level property, the background color, by setting it on the view. It then tells
 * the view director and lets the modification observable flag the view as modified if needed. No
 * undo step is recorded.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.common.VbImage;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.view.View;

import java.awt.Color;

import javax.swing.ImageIcon;

public class ChangeViewPropertiesActuator extends ActuatorAbstract {
	
	private ViewDirector viewDirector;
	private ModificationObservable modificationObservable;
	
	@Override 
	public String getTitleResourceKey() {
		return "configure.view-properties";
	}
	
	@Override 
	public ImageIcon getIcon(){
		return VbImage.IMAGE_VIEW_PROPERTIES.getIcon();
	}
	
	@SuppressWarnings("unused")
	private ChangeViewPropertiesActuator(){}	// Forbid use of the constructor with no arguments.
	
	public ChangeViewPropertiesActuator(final ViewDirector viewDirector, final ModificationObservable modificationObservable) {
		this.viewDirector = viewDirector;
		this.modificationObservable = modificationObservable;
	}

	/**
	 * The color is set before the director and observable are called, so they see the new value.
	 */
	public void changeBackgroundColor(final View view, final Color color){
		view.setBackgroundColor(color);
		viewDirector.notifyViewModified(view);
		modificationObservable.setModifiedFlagIfNecessary(view);
	}
}
