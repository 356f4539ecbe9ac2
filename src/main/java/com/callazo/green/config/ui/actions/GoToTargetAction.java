/*
 * Go-to action that passes CoreNode.TARGET and the label "Go To Target" to GoToAttributeAction and
 * adds no behaviour of its own.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.core.data.CoreNode;

import java.awt.Window;

public class GoToTargetAction extends GoToAttributeAction
{
    public GoToTargetAction(Window parent,
                                SiteBuilderController siteBuilderController)
    {
        super(parent, siteBuilderController, CoreNode.TARGET, "Go To Target");
    }
}
