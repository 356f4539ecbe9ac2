/*
 * Starts or cancels table discovery on the controller behind the current tree location. Progress
 * is reported through a DiscoveryTableConsumer kept in the browser session, so a later cancel
 * request reaches the same consumer. When discovering, the site's connection is checked first,
 * then the control device is resolved, the consumer is prepared and TableDiscovery runs against
 * that device's path. Failures reach the user as error 3052 messages.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.ccn.tables.TableDiscovery;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.web.ccn.DiscoveryTableConsumer;
import com.callazo.green.web.ccn.autodiscovery.ccnweb2.CcnWeb2ConnectionStatus;

import java.util.Locale;

public class CcnDiscoverTables extends AbstractCommand
{
    private static final CJTrace trace = new CJTrace(CcnDiscoverTables.class);

    @Override
    public void execute()
    {
        String doDiscovery = request.getParameter("doDiscovery");
        // A missing doDiscovery counts as true; any value other than true, ignoring case, takes
        // the cancel path.
        if( doDiscovery == null )
            doDiscovery = "true";
        DiscoveryTableConsumer consumer = (DiscoveryTableConsumer)webBrowserSession.get("CCN_DISCOVER_TABLE_CONSUMER");
        // A new consumer uses the operator's locale and is stored in the session for later
        // requests.
        if( consumer == null)
        {
            consumer = new DiscoveryTableConsumer(webBrowserSession.getOperator().getUserLocale());                                                                                              // NOSONAR
            webBrowserSession.put(DiscoveryTableConsumer.KEY, consumer);
        }
        if( doDiscovery.equalsIgnoreCase("true"))
        {
            CoreNode equipment = webBrowserSession.getCurrentTreeLocation();
            if( trace.verbose ) trace.info("discovering tables");
            Locale locale = webBrowserSession.getOperator().getUserLocale();

            PropertyResource staticText = new PropertyResource(locale, "StaticText");
            try
            {
                // The connection check stops discovery early. A disconnected site reports its
                // status text, and a node that cannot be resolved to a site reports a
                // database-irregularity message.
                CoreSiteNode site = (CoreSiteNode) equipment.findMyDevice().findMySite();
                CcnWeb2ConnectionStatus status = new CcnWeb2ConnectionStatus(site);
                if (!status.isConnected())
                {
                    webBrowserSession.notifyUserOfError(3052, staticText.lookup(status.getStatusKey()));
                    return;
                }
            }
            catch (CoreNotFoundException e)
            {
                webBrowserSession.notifyUserOfError(3052, staticText.lookup("Bad_Comm_State_Message_Database_Irregularity"));
                return;
            }

            try
            {
                CoreNode controlDevice=null;
                // Equipment in category 1048576 uses its parent as the control device; other
                // equipment looks its control device up.
                if( equipment.isInCategory(1048576))
                    controlDevice = equipment.getParent();
                else
                    controlDevice = equipment.findMyControlDevice();
                consumer.setupDevice(controlDevice);
                TableDiscovery discoverer = new TableDiscovery(webBrowserSession,controlDevice.getPath());
                discoverer.discover(consumer);
            }

            catch( Throwable e )
            {
                // Any Throwable during setup or discovery is traced, recorded on the consumer, and
                // shown to the user as the consumer's attempt-observer text.
                trace.error( "Problem discovering tables: ", e );
                consumer.operationHasError(e);
                webBrowserSession.notifyUserOfError(3052, consumer.getAttemptObserver().toString());
            }
        }
        else
        {
            if( trace.verbose ) trace.info("cancelling discover");
            // Cancelling uses the consumer the session holds, or the one just created if none was
            // stored.
            consumer.operationHasBeenCanceled();

        }
    }

}
