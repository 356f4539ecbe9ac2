/*
 * Moves the browser back one entry in the session's navigation history and tells the top frame
 * where to jump. The current location and the most recent context location are compared by full
 * tree path, and the context is popped only when they match. Then execute reads the context that
 * is now on top, sets the back button by whether more contexts remain, and calls
 * jumpToTreeLocation with that entry's path, action, category, instance and facet. The
 * CoreDataSession opened at the start is needed to resolve tree nodes and is closed in finally on
 * every path.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.Location;
import com.callazo.green.web.LocationRequest;
import com.callazo.green.web.servlets.CJPageContext;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

public class NavigateBack extends AbstractCommand
{
    private static final CJTrace trace = new CJTrace(NavigateBack.class);

    @Override
    public void execute() {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open(webBrowserSession);
            CJPageContext oldPage;
            oldPage = webBrowserSession.peekContext();
            Location oldLocation, currentLocation;
            oldLocation = webBrowserSession.getContextLocationObject();
            String oldLocString = null;
            if(oldLocation != null)
            {
                // With no context location, oldLocString stays null. equalsIgnoreCase(null) is
                // false, so the else branch runs and nothing is popped.
                oldLocString = oldLocation.getTreeLocationNode(session).getFullPath();
            }
            currentLocation = webBrowserSession.getLocationObject();
            String currentLocString = currentLocation.getTreeLocationNode(session).getFullPath();
            // The comparison ignores case, so "/Site/Ahu1" and "/site/ahu1" count as the same
            // place.
            if(currentLocString.equalsIgnoreCase(oldLocString))
            	{
            	    if (trace.verbose)
            	        trace.info("Going to pop off the NH stack - current path=" + currentLocString + " oldpath=" + oldLocString );
            	    webBrowserSession.popContext();
            	}
            else
            	{
                	if (trace.verbose)
                	    trace.info("Paths already different - not popping - current path="+ currentLocString + " - old path=" + oldLocString );
            		oldLocation = currentLocation;
            		oldLocString = currentLocString;
            		oldPage = null;
            	} 
            // Read after any pop, so this is the entry now on top, or the unchanged one when
            // nothing was popped.
            Location location = webBrowserSession.getContextLocationObject();
            CJPageContext newpage = webBrowserSession.peekContext(); 
            String locationuri  = LocationRequest.encodeLocationUri(location);
            // The back button stays enabled only while more history contexts remain after this
            // step.
            if(webBrowserSession.hasOtherContexts())
            {
                jScriptMessageList.addItem(new JscriptSimple("top.backButtonCtrl.setDisabled(false);"));
                jScriptMessageList.addItem(new JscriptSimple("top.disablebackButton = false;"));
            }
            else
            {
                jScriptMessageList.addItem(new JscriptSimple("top.backButtonCtrl.setDisabled(true);"));
                jScriptMessageList.addItem(new JscriptSimple("top.disablebackButton = true;"));
            }
            // The tree path, instance and facet are escaped with CJIO.js; the action and category
            // names are inserted as they are.
            jScriptMessageList.addItem(new JscriptSimple("top.jumpToTreeLocation(\'" + CJIO.js( location.getTreeLocationNode(session).getFullPath()) + "\'," +
                                         "\'" + location.getCurrentAction().getName() + "\'," +
                                         "\'" + location.getCurrentActionCategory().getName() + "\'," +
                                        "\'" + CJIO.js(location.getCurrentActionInstance().getName()) + "\'," +
                                         "\'" + CJIO.js(location.getCurrentFacet().getName()) + "\') ;"));
        } catch(InvalidLocationException ile) {
            // Only the invalid-location case tells the user, with code 2006. The database failure
            // below is traced only.
            if (trace.general)
                trace.error("doNavigateBackInHistory(): cannot find valid location in history for navigating back");
            webBrowserSession.notifyUserOfError(2006,"Error navigating back in history:" + ile);
        } catch (CoreDatabaseException cdbe){
            if (trace.general)
                trace.error("doNavigateBackInHistory(): cannot create a coredatasession from the webBrowserSession");
        } finally {
            // session is still null here when CoreDataSession.open itself threw.
            if(session != null) session.close();
        }
    }
}
