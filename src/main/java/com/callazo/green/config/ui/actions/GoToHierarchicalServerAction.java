/*
 * Go-to action that passes CoreNode.HSVALUE and its menu label to GoToAttributeAction; it adds no
 * behaviour of its own beyond this setup.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.core.data.CoreNode;

import java.awt.Window;

public class GoToHierarchicalServerAction extends GoToAttributeAction
{
    public GoToHierarchicalServerAction(Window parent,
                                SiteBuilderController siteBuilderController)
    {
        super(parent, siteBuilderController, CoreNode.HSVALUE, "Go to Hierarchial Server Value (HSVALUE)");
    }

}
