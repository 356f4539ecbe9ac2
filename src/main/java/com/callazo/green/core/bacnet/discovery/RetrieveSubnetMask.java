package com.callazo.green.core.bacnet.discovery;

import com.callazo.green.common.launcher.MessageBuffers;
import com.callazo.launcher.LaunchedProcess;
import com.callazo.launcher.Launcher;
import com.callazo.launcher.MessageBuffer;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RetrieveSubnetMask
{	
	public String getSubnetMask(String ip)
	{
		Launcher launcher = createLauncher(ip);
		StringBuffer response = new StringBuffer();
		StringBuffer bitBucketErrResponse = new StringBuffer();
		// Standard output is collected into response; standard error goes to a separate buffer
		// that is never read.
		MessageBuffer responseBuffer = new MessageBuffers.StringMessage(response);
		MessageBuffer bitBucketErrBuffer = new MessageBuffers.StringMessage(bitBucketErrResponse);
		try 
		{
			LaunchedProcess process = launcher.launchProcess(responseBuffer, bitBucketErrBuffer);
			// Launch and wait failures are swallowed, leaving response empty or partial, so the
			// code below falls back to 0.
			process.waitFor();
		}
		catch (Exception e) 
		{
			// this is to catch either InterruptedException or LauncherException
		}
		
		int prefixLen = 0;
		
		if( response.length() > 0 )
		{
			// the expectation is that we will receive a prefix length, if not treat it as a 0 and return a 0.0.0.0 address
			try
			{
				prefixLen = Integer.parseInt(response.toString().trim());
			}
			catch ( NumberFormatException e )
			{
			}
		}
		
		return converNetworkPrefixLengthToSubnetMask(prefixLen);
	}
    
	protected Launcher createLauncher(String ip)
	{
		Launcher launcher = new Launcher();
		
		launcher.setProcessName("RetrieveSubnetMask");
		// Sets the property only in the child; this JVM's network stack setting is left as it is.
		launcher.addVmArg("-Djava.net.preferIPv4Stack=true");
		launcher.setMainClass(getClass().getName());
		// Passes this JVM's class path to the child so that it can load this class.
		launcher.setClassPath(getClassPaths());
		launcher.addArguments(new String[]{ip});
		launcher.setLaunchNewProcess(true);
		
		return launcher;
	}

	public static void main(String args[])
	{
		int mask = 0;
		
		if( args.length > 0 )
		{
			// we expect to get an ip address as the first argument
			if( args.length > 1 )
			{
				// someone has requested to return the mask
				mask = Integer.parseInt(args[1]);
			}
			else
			{
				// no mask specified, fetch the prefix length
				try
				{
					mask = new RetrieveSubnetMask().getNetworkPrefixLength(args[0]);
				}
				catch ( Exception e )
				{
					System.err.println("Failed to retrieve network prefix length for " + args[0]);
					e.printStackTrace(System.err);
				}
			}
		}
		else
		{
			System.err.println("Failed to retrieve network prefix length, need ip addres in argument");
		}
		
		// Printed without a newline; the parent trims the text before parsing.
		System.out.print(String.valueOf(mask));
	}
	
	protected int getNetworkPrefixLength(String ip) throws Exception
    {
		InetAddress address = InetAddress.getByName(ip);         
		NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
		
		if( networkInterface != null )
		{
			for ( InterfaceAddress interfaceAddr : networkInterface.getInterfaceAddresses() )
			{
				// Only the entry whose address equals the resolved address counts, because an
				// interface can carry several addresses with different prefixes.
				if( interfaceAddr.getAddress().equals( address ) )
					return interfaceAddr.getNetworkPrefixLength();
			}
    	}
		
        // need to return some reasonable defaults
		System.err.println("Could not find address");
		return 0;
    }

	List<String> getClassPaths()
	{
		String classPath = System.getProperty("java.class.path","");
		
		List<String> paths = new ArrayList<String>();
		
        if( classPath != null )
        {
        	// Splits the class path on semicolons only.
        	String parts[] = classPath.split(";");
        	
        	paths.addAll(Arrays.asList(parts));
        }

		return paths;
	}

	private String converNetworkPrefixLengthToSubnetMask( int maskValue )
	{
        // a prefix length of 0 gives an empty mask
        maskValue = maskValue == 0 ? 0 : 0x80000000 >> (maskValue - 1);

        StringBuilder ipString = new StringBuilder();
        ipString.append(Integer.toString(0xff & (maskValue >> 24)));
        ipString.append(".");
        ipString.append(Integer.toString(0xff & (maskValue >> 16)));
        ipString.append(".");
        ipString.append(Integer.toString(0xff & (maskValue >> 8)));
        ipString.append(".");
        ipString.append(Integer.toString(0xff & maskValue));

        return ipString.toString();
    }
}
