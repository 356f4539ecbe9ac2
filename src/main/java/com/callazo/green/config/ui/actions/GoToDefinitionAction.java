/*
 * Go-to action that passes CoreNode.DEFINITION and the label "Go to Definition" to
 * GoToAttributeAction and adds no behaviour of its own.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.core.data.CoreNode;

import java.awt.Window;

public class GoToDefinitionAction extends GoToAttributeAction
{
    public GoToDefinitionAction(Window parent,
                                SiteBuilderController siteBuilderController)
    {
        super(parent, siteBuilderController, CoreNode.DEFINITION, "Go to Definition");
    }

}
