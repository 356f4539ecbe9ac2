package com.callazo.green.web.command;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 * Section contains the classes that implement the various commands.  Adding a command for the user 
 * to type from the manual tab.  Even though one could theoretically type these from the alert bar,
 * they will likely not have a use there (and thus the implementation does not handle it
 * properly in those cases).
 * 
 * All of the commands, which are implements of the AbstractCommand class must then be added to the
 * Green database XML (Tree->custom->system->WebApps->ManualCmdExecSuite).
 */

/**
 * This class implements the "Copy" command, which is
 * invoked at the manual URL level, i.e. 'manual/cmd=copy'.
 */
public class Copy extends AbstractCommand
{
	/**
	 * Execute the "Copy" command.
	 * 
	 * @throws Exception
	 */
	public int execute()
		throws Exception
	{
		ManualCommandContext thisContext = (ManualCommandContext)commandContext;

		// A null node means the manual tab was not at a usable level. That case returns failure
		// with no message.
		if (thisContext.node != null)			// Make sure current navigation is at proper level
		{
	        
			Operator oper = thisContext.wbs.getOperator();

			// Make sure the user has Program Operations privilege
			if (oper.hasFunctionalPrivilege(224) == false)
			{
				String errMsg =	" does not have Program Operations privilege to perform 'copy'.";
				thisContext.wbs.notifyUserOfError(
								3001,
								"Operator " + oper.getDisplayName() + errMsg,
								new String[] { "copy" });

		        return EXEC_FAIL;
			}

			// Execute the command.
			try
			{
				CoreNode node = thisContext.node;
				// Throws CoreNotFoundException when not below equipment
				node.findAncestorOfCategory(8388608);
				// This result is also discarded.
				node.findMyEquipment();
				String msg = "parent.Dialogs.open(\"globalCopy\", \"/_common/lvl5/global/globalcopy.jsp\",";
				msg = msg + "{\"wbs\":" + thisContext.wbs.getId() + "}";
				msg = msg + ",{\"width\":\"820\", \"height\":\"720\", \"center\":\"yes\", \"help\":\"no\", \"resizable\":\"yes\", \"status\":\"no\", \"modal\":\"true\"}";
				msg = msg + ", null, null)";
				thisContext.list.addItem(new JscriptSimple(msg));
				return EXEC_OK;
			}
			catch(CoreNotFoundException cnfe)
			{
				// Not below equipment: still open the dialog, but report failure
				String msg = "parent.Dialogs.open(\"globalCopy\", \"/_common/lvl5/global/globalcopy.jsp\",";
				msg = msg + "{\"wbs\":" + thisContext.wbs.getId() + "}";
				msg = msg + ",{\"width\":\"820\", \"height\":\"720\", \"center\":\"yes\", \"help\":\"no\", \"resizable\":\"yes\", \"status\":\"no\", \"modal\":\"true\"}";
				msg = msg + ", null, null)";
				thisContext.list.addItem(new JscriptSimple(msg));
				return EXEC_FAIL;
			}
			catch(Throwable t)
			{
				// A catch-all, so any other error becomes a user notification rather than
				// propagating out of execute.
				thisContext.wbs.notifyUser(3000, "Global Copy failed. " + t.toString() );
				return EXEC_FAIL;
			}
		}
		// Manual was most likely not at the proper level
		return EXEC_FAIL;	
	}
}
