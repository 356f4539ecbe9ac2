/*
 * Produces text about the runtime connection that an association's node refers to, chosen by
 * valueType: a localized display state, the raw state name, or the connection's user count. The
 * connection is looked up in ConnectionManager by the node's reference name. When the manager is
 * not initialized, the design-mode text is returned, and any failure during lookup or formatting
 * falls back to the stopped state. Display text comes from a "StaticText" property resource
 * created on first use and reused afterwards, and writes are ignored.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.CoreAssociation;

import java.util.Locale;

public class ConnectionStateValueBinder extends ValueBinder
{
    /**
     * Defaults to TYPE_DISPLAY_STATE. Any value other than the three constants behaves like
     * TYPE_STATE, because only the display and user types are checked explicitly.
     */
    int valueType=TYPE_DISPLAY_STATE;
    PropertyResource propResource=null;

    public static final int TYPE_DISPLAY_STATE=0;
    public static final int TYPE_STATE=1;
    public static final int TYPE_USERS=2;

    public ConnectionStateValueBinder(String []params)
    {
        // Only the first parameter is used. It must be a decimal integer, or Integer.parseInt
        // throws NumberFormatException; with no parameters the default is kept.
        if(params!=null && params.length>0)
            valueType=Integer.parseInt(params[0]);
    }

    public ConnectionStateValueBinder(int valueType) {
        this.valueType = valueType;
    }

    @Override
    public void setValue(Association assoc, String value)
    {    }

    @Override
    public String getValue(Association assoc) throws CoreExpressionException
    {
        CoreAssociation coreAssoc=(CoreAssociation)assoc;
        
        // fault tolerance countermeasure to prevent connection manager initialization failure
        if (ConnectionManager.isInitialized()) {
        	try {
        		Connection connection=ConnectionManager.getConnection(coreAssoc.getNode().getReferenceName());
        		
        		// check if we need user count instead
        		if(valueType==TYPE_USERS) {
        			// get user count, return empty string if no connections.
        			if(connection==null)
        				return "";
        			else {
        				// A count of 3 gives "3". A connection that is not found gives an empty
        				// string rather than "0".
        				return connection.getUserCount()+"";
        			}
        		}

        		// otherwise return state
        		return getConnectionStateStringFromConnection(coreAssoc, connection);
        	} catch (Throwable e) {
        		// Catching Throwable means any error, including one from the state lookup, reports
        		// the stopped state. This path looks up the stopped state's toString value, while
        		// the normal display path looks up its getKey value.
        		return getState(coreAssoc, Connection.STOPPED.toString());
        	}
        }
        else {
        	return getState(coreAssoc, "Design_Mode");
        }
    }


    private String getConnectionStateStringFromConnection(CoreAssociation assoc, Connection connection)
    {
        Connection.State connectionState=null;
        String state=null;
        String stateDetails="";

        // A connection that the manager does not know is shown as stopped, with no details.
        if(connection==null)
        {
            connectionState=Connection.STOPPED;
        }
        else
        {
            connectionState=connection.getState();
            stateDetails=connection.getStateDetails();
        }

        if(valueType==TYPE_DISPLAY_STATE)
        {
            String stateKey=connectionState.getKey();
            state=getState(assoc, stateKey);

            // Details are appended only for the display type. For example, text T with details D
            // gives "T - D".
            if(!stateDetails.isEmpty())
                state=state+" - "+stateDetails;
        }
        else
        {
            state=connectionState.toString();
        }

        return state;
    }


    private String getState(CoreAssociation assoc, String state)
    {
        if(valueType==TYPE_DISPLAY_STATE)
        {
            // The resource is built from the first association's operator locale and then cached
            // for this binder instance.
            if(propResource==null)
            {
                Locale userLocale=assoc.getNode().getSession().getOperator().getUserLocale();
                propResource=new PropertyResource(userLocale, "StaticText");
            }

            String text=propResource.lookup(state);
            if (text == null) {
                // A missing key X is returned as "??X??" rather than null.
                text = "??" + state + "??";
            }
            return text;
        }
        return state;
    }
}
