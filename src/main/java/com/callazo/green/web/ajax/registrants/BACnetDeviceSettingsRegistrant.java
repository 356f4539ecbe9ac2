/*
 * Drives the BACnet device-settings table through a WebBACnetDiscoveryManager in bacnet_settings
 * display mode. Query commands arrive as the "command" parameter and map onto the Command enum.
 * Most commands read row ids from that parameter's "rowId" children, and each case returns the
 * manager's payload list directly. Changesets are applied by the manager. A failure becomes an
 * ERROR_MESSAGE payload whose text is looked up in the "StaticText" resource for the operator's
 * locale.
 */
package com.callazo.green.web.ajax.registrants;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.web.ajax.payload.SimpleXmlStringPayload;
import com.callazo.green.web.ajax.payload.XValueChangesetPayload;
import com.callazo.green.web.ajax.payload.XValueQueryPayload;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.QueryParameter;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.discovery.bacnet.WebBACnetDiscoveryManager;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BACnetDeviceSettingsRegistrant extends CjxRegistrant
{
    private static final CJTrace trace = new CJTrace( BACnetDeviceSettingsRegistrant.class );
    public static final String networkNumber = "networknumber";
    public static final String command = "command";

    /**
     * Looked up by Command.valueOf on the command text, so an unknown name throws
     * IllegalArgumentException out of handleQuery.
     */
    public enum Command {
        changedData,
        initializeData,
        sortData,
        setDownloadOption,
        downloadFirmware,
        downloadFiles,
        downloadInstall,
        downloadMemoryOnly,
        downloadAll,
        changeDriverToNewest,
        stageDriverToNewest
    }

    private PropertyResource resource;
    WebBACnetDiscoveryManager discoveryManager;

    public BACnetDeviceSettingsRegistrant(WebBrowserSession session)
    {
        super(session);

        // Error texts are localized with the operator's locale, fixed when the registrant is
        // created.
        resource = new PropertyResource( session.getOperator().getUserLocale(), "StaticText" );
        discoveryManager = new WebBACnetDiscoveryManager( session, WebBACnetDiscoveryManager.DisplayMode.bacnet_settings );
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public List handleQuery(XValueQueryPayload queryPayload)
    {
        if( trace.general )
            trace.info( "handleQuery: queryPayload=[" + queryPayload.toString() + "]" );

        QueryParameters parms = queryPayload.getParms();
        Command discoveyCommand = Command.valueOf(parms.getParameter(command).getValue());

        if( trace.general )
            trace.info( "handleQuery. command=[" + discoveyCommand + "]" );

        // Every constant has a case that returns the manager's result.
        switch( discoveyCommand )
        {
            case changedData:
                return discoveryManager.getChangedData();
            case initializeData:
                return discoveryManager.initializeData();
            case sortData:
                // The sort order must be set before sortData, which uses it.
                discoveryManager.setSort( getSortOrder( parms ));
                return discoveryManager.sortData();
            case setDownloadOption:
                // Options are set first, then the changed rows are returned so the client sees the
                // new settings.
                discoveryManager.setDownloadOptions( getRowIds( parms), getOptionValue( parms ));
                return discoveryManager.getChangedData();
            case downloadFirmware:
                return discoveryManager.downloadFirmware( getRowIds( parms ));
            case downloadFiles:
                return discoveryManager.downloadFiles( getRowIds( parms ));
            case downloadInstall:
                return discoveryManager.downloadInstall( getRowIds( parms ));
            case downloadMemoryOnly:
                return discoveryManager.downloadMemoryOnly( getRowIds( parms ));
            case downloadAll:
                return discoveryManager.downloadDevices( getRowIds( parms ));
            case changeDriverToNewest:
                return discoveryManager.setDriverToNewest( getRowIds( parms ));
            case stageDriverToNewest:
                return discoveryManager.setStagedDriverToNewest( getRowIds( parms ));
        }

        return Collections.EMPTY_LIST;
    }

    @Override
    public List<SimpleXmlStringPayload> handleChange( XValueChangesetPayload changesetPayload )
    {
        List<SimpleXmlStringPayload> messagePayloads = new ArrayList<SimpleXmlStringPayload> ();
        try
        {
            discoveryManager.applyChanges( changesetPayload.getChangeSet() );
        }
        catch( AbstractDataSourceCallbackException e )
        {
            String msg = "";
            // A message containing "Dev_change_fail_" is used as a resource key itself. Any other
            // message is appended to the general text; for example, "timeout" gives
            // lookup("Dev_change_fail_general") + " timeout".
            if( e.getMessage().contains( "Dev_change_fail_" ))
                msg = resource.lookup( e.getMessage() );
            else
                msg = resource.lookup( "Dev_change_fail_general" ) + " " + e.getMessage();

            messagePayloads.add(new SimpleXmlStringPayload( createErrorMessage( msg )));
            trace.error("Failed to set value in bacnet discovery table. Msg: " + msg, e);
        }

        return messagePayloads;
    }

    /**
     * Wraps each string in a payload, in order. Empty input returns an immutable empty list.
     */
    public List createPayLoads( List<String> messages )
    {
        if( messages.size() == 0 )
            return Collections.EMPTY_LIST;
        else
        {
            List payloads = new ArrayList();
            Iterator iterator = messages.iterator();
            while( iterator.hasNext() )
            {
                String message = (String) iterator.next();
                payloads.add( new SimpleXmlStringPayload( message ));
            }
            return payloads;
        }
    }

    /**
     * Returns the "value_id" children's values in the order received. For example, two children
     * "name" and "address" give {"name", "address"}.
     */
    public String[] getSortOrder( QueryParameters params )
    {
        QueryParameter command = params.getParameter( BACnetDeviceSettingsRegistrant.command );
        QueryParameter[] sorts = command.getParameters( "value_id" );
        String[] sortOrder = new String[sorts.length];

        for( int i = 0; i < sorts.length; i++ )
            sortOrder[i] = sorts[i].getValue();
        return sortOrder;
    }

    /**
     * An option name that matches no DownloadOptionSetting constant throws
     * IllegalArgumentException.
     */
    public CoreHWDevice.DownloadOptionSetting getOptionValue( QueryParameters params )
    {
        QueryParameter command = params.getParameter( BACnetDeviceSettingsRegistrant.command );
        String optionString = command.getParameter( "download_option" ).getValue();

        return CoreHWDevice.DownloadOptionSetting.valueOf( optionString );
    }

    /**
     * Returns the "rowId" children's values in order. No rows gives an empty list that is still
     * passed to the manager.
     */
    private List<String> getRowIds( QueryParameters params )
    {
        List<String> values = new ArrayList<String>();
        QueryParameter[] rowIdParameters = params.getParameter( BACnetDeviceSettingsRegistrant.command ).getParameters( "rowId" );
        for( int i = 0; i < rowIdParameters.length; i++ )
            values.add( rowIdParameters[i].getValue() );

        return values;
    }

    private String createErrorMessage(String msg)
    {
        // The message text is passed through CJIO.xml before being placed inside the ERROR_MESSAGE
        // element.
        return "<ERROR_MESSAGE>" + CJIO.xml(msg) + "</ERROR_MESSAGE>";
    }

    public void close()
    {
        // The base registrant is closed before the manager.
        super.close();
        if( discoveryManager != null )
            discoveryManager.close();
    }
}
