/*
 * Logs in without credentials, but only for requests from the local machine, or for any request on
 * a Unix-based developer build. A rejected request is redirected to an error page and gets no
 * operator. An accepted one yields a fixed operator named "[autologin]" that uses the system
 * locale, has no navigation timeout, and whose privilege testers refuse everything. Its start
 * location points at the connection device in the network tree when local access listening runs
 * over Rnet or the service port. Login errors and logout do nothing here.
 */
package com.callazo.green.web.auth;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.PrivilegeTester;
import com.callazo.green.addonsupport.access.impl.PrivilegeTesterImpl;
import com.callazo.green.addonsupport.web.Link;
import com.callazo.green.addonsupport.web.UITree;
import com.callazo.green.addonsupport.web.auth.BasicCoreOperatorProvider;
import com.callazo.green.addonsupport.web.auth.OperatorAdapter;
import com.callazo.green.addonsupport.web.auth.ValidationException;
import com.callazo.green.addonsupport.web.auth.WebOperator;
import com.callazo.green.addonsupport.web.auth.WebOperatorProvider;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.web.UIDetective;
import com.callazo.green.web.ajax.registrants.LocalAccessRegistrant;
import com.callazo.green.web.browser.DesktopClient;
import com.callazo.green.web.servlets.lvl5.ServletBase;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoLoginOperatorProvider extends BasicCoreOperatorProvider implements WebOperatorProvider
{
    private static final CJTrace trace = new CJTrace(AutoLoginOperatorProvider.class);

    @Override
    @Nullable
    public WebOperator login(final @NotNull HttpServletRequest req, @NotNull final HttpServletResponse resp) throws ValidationException, IOException
    {
        // The redirect passes the request's language parameter and the error key; returning null
        // leaves the request without an operator.
        if ( !isLocalLoginOk( req ) )
        {
            // Display error Message 
            ServletBase.redirectToErrorPageFromCurrent( req, resp, req.getParameter( "language" ), "Remote_host_connection_denied_error", null, null );
            return null;
        }
        
        // Only IE 11 or later on the FieldAssistant product records whether the client is mobile,
        // creating the session if needed.
        if ( isIE11(req) && ( CoreProduct.getProduct() == CJProduct.Product.FIELDASSISTANT ) )
        {
        	HttpSession session = req.getSession( true );
        	session.setAttribute( "isMobile", UIDetective.isMobileClient( req ) );
        }
        	
        return new WebOperator()
        {
            @Override
            public @Nullable Link getStartLocation()
            {
            	// The feature and one of the two connection paths must both hold; otherwise the
            	// start location is null.
            	if ( Feature.LocalAccessListening.isSupported() && (DiscoveryUtility.isUsingRnet() || DiscoveryUtility.isUsingServicePort()) )
            		return getConnectionDeviceStartLocation();
            	return null;
            }

            @Override
            public int getNavigationTimeout()
            {
                return 0;
            }

            @Override
            public @NotNull String getLoginName()
            {
                return "[autologin]";
            }

            @Override
            public @NotNull String getDisplayName()
            {
                return "Auto Login";
            }

            @Override
            public @NotNull Locale getLocale()
            {
                return LanguageManager.getSystemLocale();
            }

            @Override
            public boolean isSystem()
            {
                return false;
            }

            @Override
            public @Nullable Set<String> getPrivilegeSet(@Nullable Location location)
            {
                // A null location returns the full privilege set; any concrete location returns
                // null.
                return location == null? OperatorAdapter.ALL_PRIVILEGES : null;
            }

            @Override
            public @NotNull PrivilegeTester getFunctionalPrivilegeTester()
            {
                // Both tester methods return a tester that always denies.
                return PrivilegeTesterImpl.alwaysSaysNo();
            }

            @Override
            public @NotNull PrivilegeTester getLocationPrivilegeTester(@NotNull Location location)
            {
                return PrivilegeTesterImpl.alwaysSaysNo();
            }
        };
    }

    @Override
    public void loginError(@NotNull ValidationException ex, @NotNull HttpServletRequest req, @NotNull HttpServletResponse resp) throws IOException
    {
    }

    @Override
    public void logout(@NotNull WebOperator operator, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws IOException
    {
    }
    
    /**
     * Reads the MSIE version from the User-Agent header. Returns true when it parses to 11.0 or
     * higher, for example "11.0", and false when no version is found.
     */
    private boolean isIE11(final @NotNull HttpServletRequest request)
    {

        boolean retVal = false;
        String userAgentString = request.getHeader( "user-agent" );
        String versionString = DesktopClient.MSIE.getVersion( userAgentString );

        if (versionString != null)
        {
        	Double version = Double.parseDouble( versionString );

        	if (version >= 11.0)
        		retVal = true;
        }

        return retVal;
    }
    
	/**
	 * Passes when the remote host is local, or always on a developer build running on a Unix-based
	 * OS.
	 */
	private static boolean isLocalLoginOk( HttpServletRequest request )
	{
	    String remHost = request.getRemoteHost();
	    
	    if (trace.verbose)
	        trace.info("remote host = " + (remHost == null? "null" : remHost));
	
	    boolean developerOverride = CJProduct.isDeveloper() && CJProduct.isOsUnixBased();
	    return isLocalHost( remHost ) || developerOverride;
	}
	
	/**
	 * Loopback names and addresses always count as local. The machine's short or full host name
	 * counts only when hasNetworkInterfaces is false. For example, with host "plant1" equal to
	 * getHostName(), a machine with an up IPv4 LAN interface rejects it and one without such an
	 * interface accepts it.
	 */
	private static boolean isLocalHost( String host )
	{
	    boolean hasNetworkInterface = hasNetworkInterfaces();
	
	    String machineName = CJProduct.getHostName();
	    String fullMachineName = CJProduct.getFullHostName();
	
	    return host.equalsIgnoreCase("127.0.0.1")  ||
	           host.equalsIgnoreCase("localhost") ||
	           host.equalsIgnoreCase("::1") || 
	           host.equalsIgnoreCase("0:0:0:0:0:0:0:1") || 
	           (!hasNetworkInterface && (host.equalsIgnoreCase(machineName) || host.equalsIgnoreCase(fullMachineName)));
	}
	
	/**
	 * Returns true as soon as one interface that is up, not virtual and not loopback has an IPv4
	 * address; IPv6-only interfaces do not count. A RuntimeException on one interface skips that
	 * interface, and a SocketException from the enumeration gives false.
	 */
	private static boolean hasNetworkInterfaces()
	{
	    try 
	    {
	        Enumeration<NetworkInterface> myNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
	        while ( myNetworkInterfaces.hasMoreElements() )
	        {
	            NetworkInterface net = myNetworkInterfaces.nextElement();
         	   	try {
             	   if( net.isUp() && !net.isVirtual() && !net.isLoopback() )
             	   {
             		   Iterator <InterfaceAddress> it = net.getInterfaceAddresses().iterator();
             		   InterfaceAddress interfaceAddr;
             		   
             		   while( it.hasNext() )
             		   {
             			   interfaceAddr = it.next();
             			   if( interfaceAddr != null && interfaceAddr.getAddress() instanceof Inet4Address )
             			   {
             				   return true;
             			   }
             		   }
             	   }
         	   }
         	   catch(RuntimeException e)
         	   {
         	   }
	        }
	    } 
	    catch (SocketException e) 
	    {
	        // we are unable to get interfaces
	        return false;
	    }
	
	    return false;
	}
	
	/**
	 * Opens a core data session, closed by try-with-resources, to find the connection device's
	 * tree node and link to its path in the NET tree. Returns null when no node is found or the
	 * database fails.
	 */
	private static @Nullable Link getConnectionDeviceStartLocation()
	{
		try (CoreDataSession cs = com.callazo.green.core.data.CoreDataSession.open())
		{
			CoreNode possibleStartLocation = LocalAccessRegistrant.getConnectionDeviceTreeLocation(cs); 
			if (possibleStartLocation != null)
				return com.callazo.green.addonsupport.web.Link.createLink(UITree.NET, possibleStartLocation.getPath(), null, null, null, null);
	
		}
		catch(CoreDatabaseException e)
		{
		}
		return null;
	}

	

}
