/*
 * Provides shared helpers for SOAP services. They resolve the caller's credentials from the
 * current Axis message context, build an authorised SoapUserSession from them, and answer a small
 * set of system-property queries. Credentials found on a request are copied into the Axis session,
 * so later requests in the same session can leave them out.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;

import java.rmi.RemoteException;

import org.apache.axis.MessageContext;
import org.apache.axis.session.Session;

/**
 * Base class for SOAP services with useful utility methods
 */
public class Base
{
    /**
     * These are the keys under which getUsername and getPassword keep credentials in the Axis
     * session between requests.
     */
    private final String OPERATOR_KEY = "operator";
    private final String PW_KEY = "password";


    protected String getUsername() throws RemoteException
    {
    	String userName = MessageContext.getCurrentContext().getUsername();
    	Session session = MessageContext.getCurrentContext().getSession();
    	
    	// A request without a user name falls back to the value stored by an earlier request, and
    	// a request with one overwrites the stored value. With neither, the call fails below.
    	if (userName == null)
    	{
    		if (session != null)
    		{
    			userName = (String) session.get(OPERATOR_KEY);
    		}
    	}
    	else if (session != null)
    	{
    		session.set(OPERATOR_KEY, userName);
    	}
    	
    	if (userName == null)
    	{
            throw new RemoteException("Invalid authentication credentials");    		
    	}
    	
    	return userName;
    }
    
    protected String getPassword() throws RemoteException
    {
    	String passwd = MessageContext.getCurrentContext().getPassword();
    	Session session = MessageContext.getCurrentContext().getSession();
    	
    	if (passwd == null)
    	{
    		if (session != null)
    		{
    			passwd = (String) session.get(PW_KEY);
    		}
    	}
    	else if (session != null)
    	{
    		session.set(PW_KEY, passwd);
    	}

    	if (passwd == null)
    	{
            throw new RemoteException("Invalid authentication credentials");
    	}
    	
    	return passwd;
    }
    
    /**
     * getUsername runs before getPassword, so a missing user name is reported first. The operator
     * must hold functional privilege 220. Unlike BaseEval.getOperatorObject, a missing privilege
     * raises CJException here.
     */
    protected SoapUserSession getSoapUserSession() throws RemoteException, CJException
    {
        String user = getUsername();
        String passwd = getPassword();
              
        Operator operator = Operator.getOperator(user, passwd, false, BaseEval.getSoapSourceAddress());
        if (!operator.hasFunctionalPrivilege(220))
        {
            throw new CJException("Operator is not allowed remote access");
        }
        SoapUserSession us = new SoapUserSession(operator);
        return us;    	
    }

    protected String getPropertyHelper(String propertyName) throws RemoteException
    {
        // Only the two system.directory names are answered. Any other name, including null or
        // empty, ends in RemoteException.
        if (propertyName == null || propertyName.length() == 0)
        {
            throw new RemoteException("Valid property name must be specified");
        }
        else if (propertyName.equals("system.directory.path"))
        {
            return Core.getSystemDirectory().getAbsolutePath();
        }
        else if (propertyName.equals("system.directory.name"))
        {
            return Core.getSystemDirectory().getName();
        }
        throw new RemoteException("The specified property name (" + propertyName + ") is not supported");

    }

}
