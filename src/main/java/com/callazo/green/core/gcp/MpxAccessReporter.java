/*
 * Walks an equipment's instance properties and sorts each downloaded or uploaded node into text
 * lines by its access type, without changing any access. Offset-based lines start with the offset,
 * right-justified to seven characters, then the path relative to the equipment. Direct children of
 * the equipment also add a summary line with the last par, stat, ospc and ispc offsets seen so far
 * and the microblock's exec name. reportAccess resets the shared fields, runs the walk and returns
 * nine lists in a fixed order.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

/** Just Walks through all the instance properties and reports their access values
 */
public class MpxAccessReporter implements GcpWalker.NodeCallback
{
	/**
	 * The equipment definition's own DEFINITION, used to find each microblock's exec name.
	 */
	private CoreNode cpd;
	private ArrayList pars;
	private ArrayList stat;
	private ArrayList ospc;
	private ArrayList ispc;
	private ArrayList other;
    private ArrayList mbs;
    private ArrayList core;
    private ArrayList base;
	private ArrayList invalid;
    /**
     * The most recently formatted offset for each type, "n/a" until a node of that type is seen in
     * the current report.
     */
    private String lastParsOffset;
    private String lastStatOffset;
    private String lastOspcOffset;
    private String lastIspcOffset;
	private String lastCoreOffset;
    private String lastBaseOffset;
    private int initialPathLength;

	public synchronized List[] reportAccess(CoreNode equipment) throws CJException
	{
		pars = new ArrayList();
		stat = new ArrayList();
		ospc = new ArrayList();
		ispc = new ArrayList();
		other = new ArrayList();
		mbs = new ArrayList();
        core = new ArrayList();
        base = new ArrayList();
		invalid = new ArrayList();
		lastParsOffset = "n/a";
		lastStatOffset = "n/a";
		lastOspcOffset = "n/a";
        lastIspcOffset = "n/a";
        initialPathLength = 0;

		try
		{
			// Follows DEFINITION twice, from the equipment to its definition and then to that
			// definition's definition.
			cpd = equipment.getCoreNodeAttribute(CoreNode.DEFINITION).getCoreNodeAttribute(CoreNode.DEFINITION);
            // For example, equipment "a/eq" has length 4, so node "a/eq/blk1/x" is shown as
            // "blk1/x" once the slash is dropped too.
            initialPathLength = equipment.getFullPath().length(); // to trim down the results
			GcpWalker.walkInstanceProperties(equipment, this);

			// Callers read the lists by index: 0 par, 1 stat, 2 ospc, 3 other, 4 microblocks, 5
			// ispc, 6 invalid, 7 core, 8 base.
			List[] lists = new List[9];

			lists[0] = pars;
			lists[1] = stat;
			lists[2] = ospc;
			lists[3] = other;
			lists[4] = mbs;
			lists[5] = ispc;
			lists[6] = invalid;
            lists[7] = core;
            lists[8] = base;

			return lists;
		}
		catch (Exception e)
		{
			throw new CJException("reportAccess():"+e.getMessage());
		}
	}


	@Override
	public void gcpNodeCallback(CoreNode node)
	{
        //Strip off the equipment's path prefix
        String relativePath = node.getFullPath().substring(initialPathLength+1);

		// Properties that are neither downloaded nor uploaded are left out of every list.
		if (!node.getIsDownloaded() && !node.getIsUploaded()) return;

		try
		{
			AccessSpecifier access = node.getAccess();

			String accessType = access.getType();
			// Sub and BACnet property methods have no offset, so five spaces stand in for one.
			String offsetString = "     ";

			if ((access.getMethodAsEnum() != AccessMethod.ACCESS_METHOD_SUB)&&
                (access.getMethodAsEnum() != AccessMethod.ACCESS_METHOD_BPROP))
			{
				offsetString = "" + access.getOffset();
			}

            // For example, offset 12 becomes five spaces, "12" and a space, and the blank
            // placeholder becomes eight spaces.
            offsetString = "       ".substring(offsetString.length()) + offsetString + " ";  // right justify onto a field of 7 spaces, space-separate for recognition later.

            if (accessType.equals("par"))
			{
                lastParsOffset = offsetString;
                pars.add(offsetString + " " + relativePath);
			}
			else if (accessType.equals("stat"))
			{
                lastStatOffset = offsetString;
                stat.add(offsetString + " " + relativePath);
			}
			else if (accessType.equals("ospc"))
			{
                lastOspcOffset = offsetString;
                ospc.add(offsetString + " " + relativePath);
			}
            else if (accessType.equals("ispc"))
            {
                lastIspcOffset = offsetString;
                ispc.add(offsetString + " " + relativePath);
            }
            else if (accessType.equals("prop") || accessType.equals("obj"))
            {
                // Prop and obj lines have no offset and show the access string instead.
                other.add(relativePath+" -- "+node.getAccessString());
            }
			else if (accessType.equals("core"))
            {

				core.add(offsetString+" "+relativePath+" -- "+node.getAccessString());
              
            }
			else if (accessType.equals("base"))
            {
                base.add(offsetString+" "+relativePath+" -- "+node.getAccessString());
            }

			// A method of "?" is also listed as invalid, in addition to any type list the node
			// went into.
			if (access.getMethod().equals("?"))
			{
				invalid.add(relativePath+" -- "+access.toString());
			}

			// A relative path without '/' marks a microblock directly under the equipment.
			if (relativePath.indexOf('/')==-1)
			{
                String mbName = "none";
				try
				{
					// Any failure in this lookup leaves the name as "none".
					mbName = cpd.getChild("blocks").getChild(relativePath).getCoreNodeAttribute(CoreNode.DEFINITION).getChild("exec").getValueString();
				}
				catch (Exception e) {}

				mbs.add(lastParsOffset+lastStatOffset+lastOspcOffset+lastIspcOffset+relativePath+" ("+mbName+") ");
			}
		}
		catch (Exception e) 
		{
			// A node that throws while being reported is listed as invalid, with the exception
			// message as the reason.
			invalid.add(relativePath+" -- "+node.getAccessString()+" Reason="+e.getMessage());
		}
	}
}
