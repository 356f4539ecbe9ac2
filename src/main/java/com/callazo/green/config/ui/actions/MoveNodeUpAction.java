/*
 * Move Up action: MoveNodeAction with moveUp true, so the selected node swaps sort values with its
 * previous sibling.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;

import java.awt.Window;

public class MoveNodeUpAction extends MoveNodeAction
{

    public MoveNodeUpAction(Window parent, SiteBuilderController siteBuilderController)
    {
        super(parent, siteBuilderController, true, "Move Up");
    }
}
