/*
 * Reads and prints the daylight-saving settings held in a BACnet device or router. builtinMain
 * runs four steps in order: check the device type, queue an upload for every DST override node,
 * wait for the deferred uploads, then print the values. All four work on one data session that
 * closes automatically. Any step that fails prints a message and ends the command with 2. The
 * printing step reads the node values in the same session after the upload wait has succeeded.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Iterator;

public class Viewdstinfo extends CoreBuiltinBase
{
	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
		info.userPriv = 251;
		info.description = "To view DST dates in the module";
		info.usage = "Navigate to a device node and type viewdstinfo";
	}

	public static CoreProcInfo getProcInfo()
	{
		return info;
	}

	/**
	 * The steps must stay in this order: showResults prints whatever values the nodes hold, so it
	 * relies on uploadValues having completed the deferred uploads first.
	 */
	@Override
	public int builtinMain()
	{
		if(!verifyIsBACnetDevice()) return 2;

		// Try-with-resources closes the session on every return path, including the early returns
		// of 2.
		try (CoreDataSession cds = CoreDataSession.open(8))
		{
			// The device is looked up again inside this session so the uploads and later reads go
			// through it.
			CoreBACnetHWDevice myDevice = (CoreBACnetHWDevice) cds.getCorrespondingCoreNode(getCurrentNode().findMyDevice());

			if(!putDST_NodesOnDeferredList(cds, myDevice)) return 2;

			if (!uploadValues(cds)) return 2;

			if (!showResults(myDevice)) return 2;

			return 0;
		}
		catch (CoreDatabaseException e)
		{
			stderr.println("Failed to view DST dates: " + e.getMessage());
			return 2;
		}


	}

	/**
	 * Returns false after printing the reason, either because the node type is wrong or because no
	 * device exists above the current node.
	 */
	private boolean verifyIsBACnetDevice() {
		try
		{
			short type = getCurrentNode().findMyDevice().getNodeType();
			// node types of a BACnet device and a BACnet router
			if(type != 204 && type != 233){
				stderr.println("Viewdstinfo command is implemented only for BACnet device or router");
				return false;
			}
			return true;
		}
		catch (CoreNotFoundException e)
		{
			stderr.println("Couldn't find device node from your current location in a tree. Select device or equipment node and try again");
			return false;
		}
	}


	/**
	 * Switches the field session to deferred access before any upload is requested, so the
	 * doUpload calls below are queued for uploadValues to collect.
	 */
	private boolean putDST_NodesOnDeferredList(CoreDataSession cds, CoreBACnetHWDevice device) {
		try
		{
			cds.getFieldDataSession().deferAccess();

			// A DST parameter the driver has no override node for is reported on stdout and
			// skipped; that is not a failure.
			for(Iterator iter = InstanceOverrideParameter.getParameterGroup("DST").iterator(); iter.hasNext();){
				InstanceOverrideParameter ipo = (InstanceOverrideParameter)iter.next();
				CoreNode node = InstanceOverride.getInstanceOverrideNode(device, ipo);
				if(node != null){
					// Every upload is queued at the PARUPLOAD priority.
					cds.getFieldDataSession().doUpload(node, false, false, FieldPriority.PARUPLOAD.getInteger());
				} else {
					stdout.println("Driver does not have override node: " + ipo.toString());
				}
			}

			return true;
		}
		catch (CJException e)
		{
			stderr.println("Failed to view DST dates: " + e.getMessage());
			return false;
		}
	}

	private boolean uploadValues(CoreDataSession cds) {
		try
		{
			// Waits up to 2000 ms for the deferred nodes; a false result means they did not all
			// arrive in time.
			if(cds.getDeferredNodes(2000, true, true, FieldPriority.DEFAULT)){
				return true;
			} else {
				stderr.println("Failed to get DST dates from the module within 2 seconds.");
				return false;
			}
		}
		catch (CJException e)
		{
			stderr.println("Failed to view DST dates: " + e.getMessage());
		}
		// Reached only after the exception branch above.
		return false;
	}

	/**
	 * Returns "" instead of failing when the device has no override node for the parameter, so the
	 * caller still prints the label.
	 */
	private String getValue(CoreBACnetHWDevice device, InstanceOverrideParameter par) throws CoreNotFoundException, CoreExpressionException {
		CoreNode node = InstanceOverride.getInstanceOverrideNode(device, par);
		if(node == null) return "";
		return node.getValueString();
	}

	/**
	 * Prints the start time, the DST and UTC offsets and the uses-DST flag, then ten start/end
	 * date pairs numbered 0 to 9. The start time is formatted with the system locale.
	 */
	private boolean showResults(CoreBACnetHWDevice device)
	{
		try
		{
			CoreNode start;
			CoreNode end;
			// The node is cast to CoreTimeNode here and the date nodes below to CoreDateNode, so
			// each parameter must map to a node of that type.
			start = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_TIME);
			stdout.println("DST start: " + CJTimeContent.formatTime(((CoreTimeNode)start).getValue(), LanguageManager.getSystemLocale(), true));
			stdout.println("DST offset: " + getValue(device, InstanceOverrideParameter.DS_OFFSET) + " mins");
			stdout.println("UTC offset: " + getValue(device, InstanceOverrideParameter.UTC_OFFSET) + " mins");
			stdout.println("Uses DST: " + getValue(device, InstanceOverrideParameter.USESDAYLIGHTSAVINGS));
			stdout.println();

			// Each pair prints as start, "-->", end, one pair per line.
			start = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_0);
			end = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_0);
			stdout.println(((CoreDateNode)start).getValue() + " --> " + ((CoreDateNode)end).getValueString());

			start = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_1);
			end = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_1);
			stdout.println(((CoreDateNode)start).getValueString() + " --> " + ((CoreDateNode)end).getValueString());

			start = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_2);
			end = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_2);
			stdout.println(((CoreDateNode)start).getValueString() + " --> " + ((CoreDateNode)end).getValueString());

			start = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_3);
			end = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_3);
			stdout.println(((CoreDateNode)start).getValueString() + " --> " + ((CoreDateNode)end).getValueString());

			start = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_4);
			end = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_4);
			stdout.println(((CoreDateNode)start).getValueString() + " --> " + ((CoreDateNode)end).getValueString());

			start = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_5);
			end = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_5);
			stdout.println(((CoreDateNode)start).getValueString() + " --> " + ((CoreDateNode)end).getValueString());

			start = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_6);
			end = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_6);
			stdout.println(((CoreDateNode)start).getValueString() + " --> " + ((CoreDateNode)end).getValueString());

			start = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_7);
			end = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_7);
			stdout.println(((CoreDateNode)start).getValueString() + " --> " + ((CoreDateNode)end).getValueString());

			start = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_8);
			end = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_8);
			stdout.println(((CoreDateNode)start).getValueString() + " --> " + ((CoreDateNode)end).getValueString());

			start = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_START_DATE_9);
			end = InstanceOverride.getInstanceOverrideNode(device, InstanceOverrideParameter.DS_END_DATE_9);
			stdout.println(((CoreDateNode)start).getValueString() + " --> " + ((CoreDateNode)end).getValueString());


			return true;
		}
		catch (CJException e)
		{
			stderr.println("Failed to view DST dates: " + e.getMessage());
			return false;
		}
	}

}
