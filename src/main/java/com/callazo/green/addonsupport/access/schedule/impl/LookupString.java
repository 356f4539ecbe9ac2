/*
 * Builds and parses text keys that identify a schedule node by its database id. A key has three
 * colon-separated parts: a fixed prefix, a version, and the dbid. getNode checks each part in
 * order and reports any failure as an UnresolvableException.
 */
package com.callazo.green.addonsupport.access.schedule.impl;

import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class LookupString
{
	private static final String PREFIX = "SCH";
	private static final String VERSION_1 = "1";
	private static final String SEPARATOR = ":";

	public static String getString(final CoreNode node)
	{
		// For example, a node with dbid 42 gives "SCH:1:42".
		return PREFIX + SEPARATOR + VERSION_1 + SEPARATOR + node.getDbid();
	}

	public static CoreNode getNode(final String lookupString, final CoreDataSession session) throws UnresolvableException
	{
		// Parts after the third are ignored, so "SCH:1:42:x" still resolves to dbid 42.
		String[] parts = lookupString.split(SEPARATOR);

		if (parts.length < 3)
			throw new UnresolvableException("Invalid schedule lookup string: " + lookupString);

		if (!PREFIX.equals(parts[0]))
			throw new UnresolvableException("Invalid schedule lookup string prefix for: " + lookupString);

		// we only have version 1, but we'll check for it
		if (!VERSION_1.equals(parts[1]))
			throw new UnresolvableException("Invalid schedule lookup string version of " + parts[1] + " for: " + lookupString);

		try
		{
			return getNodeFromDbidString(parts[2], session);
		}
		catch (CoreNotFoundException e)
		{
			throw new UnresolvableException("Can't resolve schedule from lookup string of: " + lookupString);
		}
	}

	private static CoreNode getNodeFromDbidString(final String dbidStr, final CoreDataSession session) throws CoreNotFoundException, UnresolvableException
	{
		long dbid;
		try
		{
			// A non-numeric dbid is reported as unresolvable. A number with no matching node
			// surfaces as CoreNotFoundException, which getNode also converts.
			dbid = Long.parseLong(dbidStr);
		}
		catch (NumberFormatException e)
		{
			throw new UnresolvableException("Invalid lookup string dbid: " + dbidStr);
		}
		return session.getNode(dbid);
	}


}
