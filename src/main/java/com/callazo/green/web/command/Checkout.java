/*
 * Jumps the main frame to the properties view of the nearest node of type 207, either the context
 * location or its parent. It opens a data session only to resolve that location node, shows a
 * localized not-supported popup and fails when neither node has that type, and closes the session
 * in a finally block whichever way it returns.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class Checkout extends AbstractCommand {
    public int execute()
                throws Exception
            {
                ManualCommandContext thisContext = (ManualCommandContext)commandContext;

                CoreDataSession cds = null;

                try
                {
                    cds = CoreDataSession.open(thisContext.wbs);
                    CoreNode location = thisContext.wbs.getContextLocationObject().getTreeLocationNode(cds);

                    // Only one level up is checked: a node whose grandparent alone is type 207 is
                    // rejected.
                    if(location.getNodeType() != 207 &&
                            location.getParent().getNodeType() != 207)
                        {
				            PropertyResource langResource =
					                new PropertyResource(
						            thisContext.wbs.getOperator().getUserLocale(),
						                "main");

				            thisContext.list.addItem(
					            new JscriptSimple(
						                "parent.main.popup(\""+
						                CJIO.js(
							                langResource.lookup("Command_is_not_supported_at_this_location"))+
						            "\")"));

				            return EXEC_FAIL;
			            }
			            else
			            {
			    	        String locPath = location.getPath();
			    	        // In this case the parent must be type 207, so its path is used; e.g.
			    	        // a node at a/b/c under a type-207 node at a/b jumps to a/b.
			    	        if(location.getNodeType() != 207)
			    	        {
				                locPath = location.getParent().getPath();
                    }
                    // The path is escaped and inserted inside single quotes in the script.
                    String item = "window.parent.main.jumpToTreeLocation('"+ CJIO.js(locPath) +"', 'properties');\n";
                    thisContext.list.addItem(new JscriptSimple(item));
                    return EXEC_OK;
		            }
                }
                finally
                {
                    if (cds != null) cds.close();
                }
            }
}
