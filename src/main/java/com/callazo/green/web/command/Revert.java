/*
 * Reverts an equipment or driver node to its definition defaults after a chain of guards, each of
 * which notifies the user and returns FAILURE. The operator needs functional privilege 224, and
 * the node must be in category 2105344 or 3145728. Phantom nodes are refused, as are Gen5 devices
 * in category 3145728 and equipment that is busy on the network. Only after all guards pass is the
 * revert applied, committed and reported to the user.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Sets a device back to defaults defined in definition files.
 * When executed within the context of a device/equipment this
 * command will "Revert to Defaults".
 */
public class Revert extends AbstractCommand
{

    public int execute() throws Exception
    {
        ManualCommandContext thisContext = (ManualCommandContext) commandContext;
        WebBrowserSession wbs = thisContext.wbs;
        Operator oper = wbs.getOperator();
        if (!oper.hasFunctionalPrivilege(224))
        {
            wbs.notifyUserOfError(3001, "Operator " + oper.getDisplayName()
                    + " does not have Program Operations privilege to perform 'revert'.", new String[]{"revert"});
            return AbstractCommand.FAILURE;
        }
        if (!(thisContext.node.isInCategory(2105344)|| thisContext.node.isInCategory(3145728)))
        {
            wbs.notifyUser(3006, "You must be on equipment or driver to revert to the control program defaults.");
            return AbstractCommand.FAILURE;
        }

        // The cast relies on the category check above having accepted the node.
        CoreEquipmentNode eqNode = (CoreEquipmentNode)thisContext.node;

        if (eqNode.isPhantom())
        {
            wbs.notifyUser(3006, "Phantom equipment doesn't have a definition to revert to");
            return AbstractCommand.FAILURE;
        }

        if (eqNode.isGen5Device() && (eqNode.isInCategory(3145728)))
        {
            wbs.notifyUser(3007, "Revert to definition not allowed for this driver type.");
            return AbstractCommand.FAILURE;
        }

        NetworkStatus netStatus = new NetworkStatus();
        // Busy equipment gets a localized try-later text appended to the popup rather than an
        // error notice.
        if (netStatus.isEquipmentBusy(eqNode))
        {
            String msg = new PropertyResource(wbs.getOperator().getUserLocale(),"StaticText").lookup("System_Changes_in_Progress_try_later");
            thisContext.list.addItem(new JscriptSimple("top.appendPopupText('" + CJIO.js(msg) + "')"));
            return AbstractCommand.FAILURE;
        }

        thisContext.session.setAutoMarkPars(false);
        // The revert is applied and then committed in one step, so the user is notified only after
        // the reverted values are stored.
        eqNode.revertToDefinition();
        thisContext.session.commit();
        wbs.notifyUser(3005, eqNode.getDisplayName() + " has been reset to control program defaults.");
        return AbstractCommand.SUCCESS;
    }
  }
