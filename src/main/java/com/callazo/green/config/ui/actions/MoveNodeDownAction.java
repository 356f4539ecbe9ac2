/*
 * Move Down action: MoveNodeAction with moveUp false, so the selected node swaps sort values with
 * its next sibling.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.config.controller.SiteBuilderController;

import java.awt.Window;

public class MoveNodeDownAction extends MoveNodeAction
{

    public MoveNodeDownAction(Window parent, SiteBuilderController siteBuilderController)
    {
        super(parent, siteBuilderController, false, "Move Down");
    }
}
