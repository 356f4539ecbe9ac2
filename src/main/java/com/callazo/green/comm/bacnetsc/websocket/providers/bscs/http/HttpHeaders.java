/*
 * Holds the start-line parts of a parsed HTTP message (method and path, or status and reason) and
 * its header fields, keyed by lower-cased name so that lookups ignore case. Repeated fields are
 * joined into one comma-separated value, which getTokens and containsToken split apart again.
 */
package com.callazo.green.comm.bacnetsc.websocket.providers.bscs.http;

import java.util.HashMap;

public class HttpHeaders
{
	HashMap<String, String> map = new HashMap<String, String>();
	String method = "";
	String path = "";
	int status = 0;
	String reason = "";
	
	public HttpHeaders()
	{
		 
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	/**
	 * A status text that is not a base-10 integer, such as "OK", is recorded as 500 rather than
	 * rejected.
	 */
	public void setStatus(String status)
	{
		try
		{
			this.status = Integer.parseInt(status, 10);
		}
		catch(NumberFormatException e)
		{
			this.status = 500;
		}
	}

	public String getReason()
	{
		return reason;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}

	public boolean has(String name)
	{
		return (name != null && map.get(name.toLowerCase()) != null);
	}

	public String get(String name)
	{
		return get(name, "");
	}

	public String[] getTokens(String name)
	{
		return get(name, "").split("\\s*,\\s*");
	}

	public String get(String name, String deflt)
	{
		// Lower-casing the name here and in put and add makes "Upgrade" and "upgrade" the same
		// key; a null name throws here, while has returns false.
		String value = map.get(name.toLowerCase());
		return (value != null ? value : deflt);
	}
	
	public void put(String name, String value)
	{
		map.put(name.toLowerCase(), value.trim());
	}
	
	public void add(String name, String value)
	{
		String current = map.get(name.toLowerCase());
		if (current != null)
		{
			// Appends to the existing value, so a "keep-alive" field followed by an "Upgrade"
			// field gives "keep-alive,Upgrade".
			map.put(name.toLowerCase(), current+","+value.trim());		
		}
		else
		{
			map.put(name.toLowerCase(), value.trim());
		}
	}
	
	public boolean valueMatches(String name, String match)
	{
		String value = get(name);
		return (value.equalsIgnoreCase(match));
	}
	
	public boolean containsToken(String name, String match)
	{
		// Splitting on commas with any whitespace around them lets a token match inside a list
		// such as "keep-alive, Upgrade".
		String[] values = get(name).split("\\s*,\\s*");
		for(String value : values)
		{
			if (value.trim().equalsIgnoreCase(match))
				return true;
		}
		return false;
	}
}
