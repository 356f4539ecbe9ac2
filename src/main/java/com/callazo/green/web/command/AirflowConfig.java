/*
 * Opens the airflow configuration dialog for the current tree location, once the operator holds
 * functional privilege 222 and the product reports the airflow tool. It opens a data session on
 * the web session, resolves the context location node, and either shows a localized not-supported
 * popup or emits a script opening a modal frame on the airflow_config action set. The finally
 * block closes the session on every path after it opens.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class AirflowConfig extends AbstractCommand {
    public int execute()
                throws Exception
            {
                ManualCommandContext thisContext = (ManualCommandContext)commandContext;

                CoreDataSession cds = null;

                try
                {
                    // Make sure the operator has the required privilege and the airflow tool is available
                    if (
                        !thisContext.wbs.getOperator().hasFunctionalPrivilege(
                             222) || !CoreProduct.doesALCAirflowTool())
                    {
                        // Fails silently here, with no popup, unlike the unsupported-location case
                        // below; no session has been opened yet.
                        return EXEC_FAIL;
                    }
                    else
                    {
	                    cds = CoreDataSession.open(thisContext.wbs);
	                    CoreNode location = thisContext.wbs.getContextLocationObject().getTreeLocationNode(cds);

	                    // Accepted when the node or its parent is in category 8192, or the node's
	                    // type is 9 or 5; e.g. a type-9 node outside category 8192 still passes.
	                    if( (!location.isInCategory(8192)) && 
	                    	(!location.getParent().isInCategory(8192)) &&
	                    	(location.getNodeType() != 9) &&
	                    	(location.getNodeType() != 5))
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
			        	    String locPath = location.getFullPath();
	                	    // Only node types 207, 9 and 5 keep their own path; any other accepted
	                	    // node, such as one that passed only through category 8192, is
	                	    // replaced by its parent's full path.
	                	    if(location.getNodeType() != 207 &&
	                    	    location.getNodeType() != 9 &&
	                    	    location.getNodeType() != 5)
	                    	{
	                		    locPath = location.getParent().getFullPath();
	                	    }
	                	    LocationRequest locReq = new LocationRequest(locPath, "custom/defs/ui/filesets/airflow_config");
			                String item = "window.parent.main.Dialogs.openFrame(\"airflowConfig\", '"+ locReq.getLocationUri()+"', null, {\"modal\":\"yes\", \"width\":\"600\", \"height\":\"550\"}, null, null)"+";\n";

			                thisContext.list.addItem(new JscriptSimple(item));
			                return EXEC_OK;
	                    }
	                }
                }
                finally
                {
                    if (cds != null) cds.close();
                }

            }

}
