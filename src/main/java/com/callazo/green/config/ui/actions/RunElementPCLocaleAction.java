/*
 * Reuses RunElementPCAction unchanged under another class name; the resource string still decides
 * whether the check starts at the selection or at the root.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;

import java.awt.Window;

public class RunElementPCLocaleAction extends RunElementPCAction {

	   /**
	     * Creates a new <code>RunElementPCLocaleAction</code>.
	     *
	     */
	    public RunElementPCLocaleAction(Window parent, SiteBuilderController siteBuilderController, String resourceString) {
	        super(parent, siteBuilderController, resourceString);        
	    }
}
