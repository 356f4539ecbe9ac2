/*
 * Opens a modal popup frame that shows the microblock containing the value identified by primid,
 * or alerts a localized message when no microblock can be reached. The association found in the
 * session's associator supplies the node. findMyMicroblock climbs from that node to its
 * microblock, and the microblock's location URI is loaded into the logicPopup frame. One script is
 * queued on every path except the two excluded node types, which return without any response.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

/**
 *  Shows the parent microblock of a value in a popup.
 */
public class LaunchLogicPopup extends AbstractCommand
{

      public void execute()
      {
          PropertyResource res = new PropertyResource(webBrowserSession.getOperator().getUserLocale(), "main" );
          // The message is looked up before any check because three separate failure paths alert
          // with it.
          String msgString =    res.lookup( "The_selected_value_cannot_launch_microblock_details");
            String primid = request.getParameter("primid");
            PrimitiveAssociator as = webBrowserSession.getAssociator();
            PrimitiveAssociation assoc = (PrimitiveAssociation) as.getAssociationById(primid);
            if (assoc == null)
            {
                jScriptMessageList.addItem(new JscriptSimple(prefix_window + "alert(\'" + msgString + "\');"));
                return;
            }
            CoreNode node = assoc.getNode();
            if (node != null)
            {
                try
                {
                    CoreNode microblock = node.findMyMicroblock();
                    // For these types the user sees neither a popup nor an alert.
                    if ( (microblock.getNodeType() == 228)
                         || (microblock.getNodeType() == 304) )
                        return; // no launch point to microblock details for these node types
                    String url = LocationRequest.encodeLocationUri(microblock, "logic-popup-set", null, null, null, null);

                    // The popup's width and height are read in the browser at run time from
                    // main.popupsizes, not supplied by the server.
                    jScriptMessageList.addItem(new JscriptSimple(prefix_window +  "Dialogs.openFrame(\"logicPopup\", \'" + url + "\', {\"savesize\":\"logic\"}, " +
                            "{\"modal\":\"true\", \"width\":window.parent.main.popupsizes[\'logicW\'], \"height\":window.parent.main.popupsizes[\'logicH\']}, " +
                            "null, null);" ));
                    return;
                }
                catch (CoreNotFoundException e)
                {
                    jScriptMessageList.addItem(new JscriptSimple(prefix_window + "alert(\'" + msgString + "\');"));
                    return;   // no microblock
                }
            }

            // Reached only when the association exists but has no node.
            jScriptMessageList.addItem(new JscriptSimple(prefix_window + "alert(\'" + msgString + "\');"));

      }

}
