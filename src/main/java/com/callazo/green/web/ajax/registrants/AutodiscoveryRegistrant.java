/*
 * Exposes CCN device autodiscovery to the browser through CJX queries and changesets. handleQuery
 * reads the "command" parameter, maps it onto the Command enum, and delegates to a
 * CcnWeb2DiscoveryManager created for this registrant. The polling commands reqDevs and reqStat
 * copy the manager's lists and then clear them, so each item reaches the client once. Changesets
 * go to the manager's UI worker, and failures are reported to the user rather than thrown. close
 * shuts the base registrant first, then the manager.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.ccn.discovery.CcnAddressRange;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.web.ajax.payload.SimpleXmlDocumentPayload;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.ccn.autodiscovery.ccnweb2.CcnWeb2DiscoveryManager;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AutodiscoveryRegistrant extends CjxRegistrant
{
    private static final CJTrace trace = new CJTrace( AutodiscoveryRegistrant.class );
    /**
     * Constants are matched by Command.valueOf against the literal text of the "command"
     * parameter, so renaming one changes the protocol the browser must send.
     */
    public enum Command {
       download_marked,
       scanRange,
       reqDevs,
       reqStat,
       applyChanges,
       skipBus,
       cancel,
       findAll,
       getLog,
       sort
    }
    /**
     * Names of the nested query parameters that describe bus and device ranges.
     */
    public static final String startBus = "startbus";
    public static final String endBus = "endbus";
    public static final String startDevice = "startdevice";
    public static final String endDevice = "enddevice";
    public static final String busNumber = "busnumber";
    public static final String command = "command";
    CcnWeb2DiscoveryManager discoveryManager;

    public AutodiscoveryRegistrant( WebBrowserSession wbs )
    {
        super( wbs );
        discoveryManager = new CcnWeb2DiscoveryManager( wbs );
    }

	@SuppressWarnings({"unchecked"})
	public List handleQuery( XValueQueryPayload queryPayload )
    {
        if( trace.general )
            trace.info( "handleQuery: queryPayload=[" + queryPayload.toString() + "]" );

        QueryParameters parms = queryPayload.getParms();
        // This lies outside the try block: an unknown command name throws IllegalArgumentException
        // to the caller.
        Command discoveyCommand = Command.valueOf(parms.getParameter(command).getValue());

        if( trace.general )
            trace.info( "handleQuery. command=[" + discoveyCommand + "]" );
        
        try
        {
          // skipBus and cancel, and applyChanges through the default branch, act without data and
          // end in a fresh empty list.
          switch( discoveyCommand )
          {
              case download_marked:
                  return handleDownloadMarked();
              case scanRange:
                    return handleRangeScan( parms );
              case findAll:
                    return findAllDevices( parms );
              case reqDevs:
                  return requestDiscoveredDevices();
              case reqStat:
                  return requestStatus();
              case getLog:
                  return requestLog();
              case sort:
                  {
                      List list = sort( parms );
                      return list;
                  }
              case skipBus:
                  // A non-numeric bus number throws NumberFormatException, which the catch below
                  // rethrows.
                  discoveryManager.getUiDiscoverWorker().
                        skipBus( Integer.parseInt( parms.getParameter( busNumber ).getValue() ) );
                  break;
              case cancel:
                  discoveryManager.getUiDiscoverWorker().stopScan();
                  break;
              default:
                  break;
          }
        }
        catch( RuntimeException e )
        {
            // Only CoreDataSession.ZombieException is absorbed, returning an immutable empty list;
            // every other runtime exception propagates.
            if( e instanceof CoreDataSession.ZombieException )
                return Collections.EMPTY_LIST;
            else
                throw e;
        }

      return new ArrayList();
   }

    /**
     * On a RuntimeException the user is notified with code 3000. The returned list is then empty,
     * because addAll never ran.
     */
    public List<SimpleXmlStringPayload> handleChange( XValueChangesetPayload changesetPayload )
    {
        List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload> ();
        try
        {
            messagePayloads.addAll( discoveryManager.getUiDiscoverWorker().update( changesetPayload.getChangeSet()) );
        }
        catch( RuntimeException e )
        {
            wbs.notifyUserOfError( 3000, e );
            if( trace.on )
                trace.error( "Problem applying changes to autodiscovery device data.", e);
        }

        return messagePayloads;
    }

    /**
     * Starts a scan and returns whatever getAutoDiscoveryStatusList yields, without copying it. A
     * missing discoverTables parameter throws, and parseBoolean treats any value other than "true"
     * (in any case) as false.
     */
    private List<SimpleXmlStringPayload> handleRangeScan( QueryParameters params )
    {
        List<CcnAddressRange> simpleRanges = createAddressRangeList( params );
        QueryParameter discoverTablesParameter = params.getParameter( "discoverTables" );
        boolean discoverTables = Boolean.parseBoolean( discoverTablesParameter.getValue());
        discoveryManager.scanDevices( simpleRanges, discoverTables );

        return discoveryManager.getAutoDiscoveryStatusList();
    }

    private List<SimpleXmlStringPayload> handleDownloadMarked()
    {
        discoveryManager.initiateDownloadMarked();
        return new ArrayList<SimpleXmlStringPayload>();
    }

    /**
     * Each "command" parameter's children describe one bus/device range. Ranges that are equal are
     * kept once, in first-seen order. For example, two entries of bus 1-2 and device 1-10 give a
     * single range.
     */
    private List<CcnAddressRange> createAddressRangeList( QueryParameters parms )
    {
        List<CcnAddressRange> simpleRanges = new ArrayList<CcnAddressRange>();
        QueryParameter[] rangeParameters = parms.getParameters( command );
        for( int i = 0; i < rangeParameters.length; i++ )
        {
            CcnAddressRange nextRange = new CcnAddressRange(
                    Integer.parseInt(rangeParameters[i].getParameter(startBus).getValue()),
                    Integer.parseInt(rangeParameters[i].getParameter(endBus).getValue()),
                    Integer.parseInt(rangeParameters[i].getParameter(startDevice).getValue()),
                    Integer.parseInt(rangeParameters[i].getParameter(endDevice).getValue()));
            if( ! simpleRanges.contains( nextRange ))
                simpleRanges.add( nextRange );
        }

        return simpleRanges;
    }

    private List<SimpleXmlStringPayload> findAllDevices( QueryParameters sortParams )
    {
        List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();

        // The manager's result is copied and then cleared, so if that list is held by the manager
        // it is drained here.
        List<SimpleXmlStringPayload> assignedDevicePayloads = discoveryManager.findAssigned( sortParams );
        messagePayloads.addAll( assignedDevicePayloads );
        assignedDevicePayloads.clear();

        return messagePayloads;
    }

    private List<SimpleXmlDocumentPayload> sort( QueryParameters sortParams )
    {
        List<SimpleXmlDocumentPayload> messagePayloads = new ArrayList<SimpleXmlDocumentPayload>();

        // Same copy-then-clear handling as findAllDevices, applied to the sorted document
        // payloads.
        List<SimpleXmlDocumentPayload> assignedDevicePayloads = discoveryManager.sort( sortParams );
        messagePayloads.addAll( assignedDevicePayloads );
        assignedDevicePayloads.clear();

        return messagePayloads;
    }

    private List<SimpleXmlStringPayload> requestDiscoveredDevices()
    {
        List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();
        // Devices are copied and then cleared, so a later reqDevs returns only devices added since
        // this call.
        if( discoveryManager != null )
        {
            List<SimpleXmlStringPayload> discoveredDevices = discoveryManager.getDiscoveredDeviceList();
            if( trace.general && discoveredDevices.size () > 0 )
                trace.info( "Returning " + discoveredDevices.size() + " to client." );

            messagePayloads.addAll( discoveredDevices );
            discoveredDevices.clear ();
        }

        return messagePayloads;
    }

    private List<SimpleXmlStringPayload> requestStatus()
    {
        List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload>();
        if( discoveryManager != null )
        {
            // The copy and clear happen under the list's own monitor, so no status added by a
            // thread holding that lock can fall between them.
            List<SimpleXmlStringPayload> discoveryStatusList = discoveryManager.getAutoDiscoveryStatusList();
            // Return all pending statuses and clear the shared list.
            synchronized( discoveryStatusList )
            {
                // Every queued status is returned in order, then the shared list is drained.
                if( discoveryStatusList.size() > 0 )
                {
                    messagePayloads.addAll(discoveryStatusList);
                    discoveryStatusList.clear();
                }
            }
        }

        return messagePayloads;
    }

    private List<SimpleXmlStringPayload> requestLog()
    {
        // Unlike status and devices, the log list is returned as is and not cleared.
        List<SimpleXmlStringPayload> discoveryStatusList = discoveryManager.getLog();
        return discoveryStatusList;
    }

    public void close()
    {
        super.close();
        if( discoveryManager != null )
            discoveryManager.close();
    }
}
