/*
 * Diagnostic command that runs wire-trace lookups on the equipment containing the current node and
 * prints what they find. builtinMain dispatches on the first argument. Each handler finds the
 * equipment through findMyEquipment, builds a WireTracer for it and prints the result. Several
 * queries run against the equipment's DEFINITION node instead of the equipment itself. Failures
 * are printed, through showException or on stderr, and the command still returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.FindByAttributeWalker;
import com.callazo.green.core.field.WireTracer;
import com.callazo.green.core.field.WireTracerBACnet;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.trend.TrendAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Wiretrace extends CoreBuiltinBase
{

	public static final CoreProcInfo info = new CoreProcInfo();

	public static final CoreProcInfo getProcInfo() {
		return info;
	}
	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;	// user type options are USERTYPE_DEVELOPER, USERTYPE_SYSTEM, or USERTYPE_NORMAL
		info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;	// help type options are HELPTYPE_DEVELOPER, HELPTYPE_UNCOMMON, or HELPTYPE_COMMON
		info.userPriv = 211;
		info.description = "Wire Trace Utilities";		// small one-line description of the command
		// The usage text is built when the class loads, from the same help text that builtinMain
		// prints for an unknown subcommand.
		info.usage = getWireTraceHelp(CoreProcInfo.USERTYPE_NORMAL);
	}
	
	static String getWireTraceHelp(final CoreProcInfo.UserType usertype)
	{
		final StringBuffer buf = new StringBuffer();
		
		buf.append("wiretrace ..................................... Shows trends and associated mbs\r\n");
		buf.append("wiretrace show ................................ Shows trends and associated mbs\r\n");
		buf.append("wiretrace findmytrend ........ Uses wire trace logic to locate associated trend\n\r");
		buf.append("wiretrace iscolortrended ................. Uses wire trace logic to color trend\n\r");
		buf.append("wiretrace isprimetrended ................. Uses wire trace logic to prime trend\n\r");
		buf.append("wiretrace iscolortype ... Must be on trend node.  Determines if it trends color\r\n");
		buf.append("wiretrace connections ..... Shows wire outputs/inputs and all connections found\r\n");
		
		return buf.toString();
	}
	
	public int builtinMain() {
				
		// Grab the subcommand, defaulting to empty
		String what = nextStringArg("");
		
		// No argument runs show. An unrecognized word prints the help and still returns 0.
		if (what.equals("findmytrend")) 
			doFindMyTrend();
		else if (what.equals("iscolortrended"))
	    	doFindMyColorTrend();
		else if (what.equals("iscolortype"))
			doIsMyTrendColorType();
		else if (what.equals("isprimetrended"))
	    	doFindMyPrimeTrend();
		else if (what.equals("show") || what.isEmpty()) 
			doShow();			
		else if (what.equals("connections"))
	    	doShowAllConnections();
		else {
			stdout.println("Command not recognized.");
			stdout.println(getWireTraceHelp(CoreProcInfo.USERTYPE_DEVELOPER));
		}
		
		return 0;
	}

	
	private void doFindMyTrend(){
   		try
   		{
	        CoreEquipmentNode equip = (CoreEquipmentNode)currentNode.findMyEquipment();
	        WireTracer wt = WireTracer.createWireTracer(equip);
	        CoreNode node = wt.findRelevantTrend(currentNode);
	        stdout.println(node);
		}
		catch(CJException e)
		{
			showException(e);
		}    	
	}
	
	
	private void doIsMyTrendColorType()
	{
		try
		{
		// The current node must itself be a trend node, as the help text says.
		TrendAdapter ta = TrendAdapter.getMyAdapter(currentNode);
		stdout.println(" Trend " + (ta.isColorType()?"IS":"IS NOT") + " Color Type.");
		}
		catch(CJException e)
		{
			showException(e);
		}	
	}

	private void doFindMyColorTrend()
	{
		try
		{
	        CoreEquipmentNode equip = (CoreEquipmentNode)currentNode.findMyEquipment();
	        WireTracer wt = WireTracer.createWireTracer(equip);
	        // The check uses the definition node, but the color trend is then fetched from the
	        // equipment itself, and only when the check prints true.
	        boolean result = wt.isNoColorSetOrTrended((CoreEquipmentNode)equip.getCoreNodeAttribute(CoreNode.DEFINITION));
	        stdout.println(result);
	        if(result)
	        {
	        	CoreNode trend = wt.getColorTrend(equip);
	        	stdout.println("Trend: " + trend);
	        }		    	
		}
		catch(CJException e)
		{
			showException(e);
		}
	}
	
	private void doFindMyPrimeTrend()
	{
		try
		{
	        CoreEquipmentNode equip = (CoreEquipmentNode)currentNode.findMyEquipment();
	        WireTracer wt = WireTracer.createWireTracer(equip);
	        // This mirrors the color check above, using the prime-trend methods.
	        boolean result = wt.isNoPrimeSetOrTrended((CoreEquipmentNode)equip.getCoreNodeAttribute(CoreNode.DEFINITION));
	        stdout.println(result);
	        if(result)
	        {
	        	CoreNode trend = wt.getPrimeTrend(equip);
	        	stdout.println("Trend: " + trend);
	        }		    	
		}
		catch(CJException e)
		{
			showException(e);
		}
	}


	/**
	 * Print out a show of all microblocks associated with each trend point.
	 */
	public void doShow()
	{
		try
		{
			CoreEquipmentNode equip = (CoreEquipmentNode)currentNode.findMyEquipment();
			WireTracer wt = WireTracer.createWireTracer(equip);				
			Map<CoreNode, List<CoreNode>> nodes = wt.findRelevantNodes(equip);
			
			stdout.println("Trend Node --> Associated microblock/expression nodes");
			stdout.println("==========     ======================================");
				
			// Each output line is the trend's path relative to the equipment, prefixed with "*"
			// for a color trend, followed by its related nodes. Example: "*a/t --> b, c, " keeps a
			// trailing separator.
			for(CoreNode trendNode : nodes.keySet())
			{
				// hasAttribute is checked first, so trends without the attribute are never marked.
				if (trendNode.hasAttribute(CoreNode.COLOR_TREND))
				{
					boolean isColorTrend = trendNode.getBooleanAttribute(CoreNode.COLOR_TREND, false);
					if (isColorTrend)
						stdout.print("*");					  
				}
				
				if (nodes.size() > 0)
					stdout.print(trendNode.getRelativePath(equip) + " --> ");
				
				for(CoreNode node : nodes.get(trendNode))
				{						
					stdout.print(node.getRelativePath(equip));
					stdout.print(", ");
				}
				
				stdout.println("");
			}			
		}
   		catch(Exception e)
   		{
   			stderr.println(e.getMessage());
   		}
   	} 
	
	/**
	 * Print out a show of all outputs, inputs and associated connections
	 * 
	 */
	public void doShowAllConnections()
	{
		try
		{
			CoreEquipmentNode equip = (CoreEquipmentNode)currentNode.findMyEquipment();
			WireTracer wt = WireTracer.createWireTracer(equip);
			
			// Only a BACnet tracer is handled; for any other tracer nothing is printed.
			if (wt instanceof WireTracerBACnet)
			{
				WireTracerBACnet bwt = (WireTracerBACnet)wt;
				
				Map<Integer, List<CoreNode>> connections = new HashMap<Integer, List<CoreNode>>();
				
				List<CoreNode> wires = bwt.getOutputList(equip);
				List<CoreNode> inwires = bwt.getInputList(equip);

				stdout.println("Wires: ");
				for(CoreNode w : wires)
					stdout.println("   " + w.getRelativePath(equip) + " - " + w.getAccessString());

				stdout.println("InWires: ");
				for(CoreNode w : inwires)
					stdout.println("   " + w.getRelativePath(equip) + " - " + w.getAccessString());
				
				// Output wire i starts its own list, then gains every input wire with the same
				// access offset. For example, an output at offset 4 with two inputs at offset 4
				// yields three entries. Input wires with no access specifier are skipped.
				for(int i = 0; i < wires.size(); i++)
				{
					List<CoreNode> conn = new ArrayList<CoreNode>();
					connections.put(i, conn);
					conn.add(wires.get(i));
					
					int myOffset = wires.get(i).getAccess().getOffset();
					
					for(CoreNode wire : inwires)
					{
						AccessSpecifier a = wire.getAccess();
						if (a != null && a.getOffset() == myOffset)
						{
							conn.add(wire);
						}
					}
				}
				
				stdout.println("Connections: ");
				// Lookups by index follow the order of the wires list, so outputs print in the
				// same order as under "Wires".
				for(int i = 0; i < wires.size(); i++)
				{
					List<CoreNode> conn = connections.get(i);
					stdout.println(" Output " + i);
					
					for(CoreNode w : conn)
					{
						stdout.println("   " + w.getRelativePath(equip));
					}	
				}
				
				stdout.println("\r\nAll Trends Found: ");
				// The trend list and both attribute searches run on the definition node, so their
				// paths are printed relative to it rather than to the equipment.
				CoreEquipmentNode equipDef = (CoreEquipmentNode)equip.getCoreNodeAttribute(CoreNode.DEFINITION);
				List<CoreNode> trends = wt.getAllTrendNodes(equipDef);
				for(CoreNode trend : trends)
				{
					stdout.println("   " + trend.getRelativePath(equipDef));
				}
			
				stdout.println("Show nodes with WIRETRACE attribute");
				FindByAttributeWalker fw = new FindByAttributeWalker(CoreNode.WIRETRACE, null);
				fw.start(equipDef);
				List<CoreNode> results = fw.getResults();
				for(CoreNode wtnode : results)
				{
					// Each found node is printed with its attribute value, or an empty string when
					// the attribute is absent.
					stdout.println("   " + wtnode.getRelativePath(equipDef) + " --> " + wtnode.getAttribute(CoreNode.WIRETRACE, ""));
				}		
				
				stdout.println("Show nodes with wt_reference attribute");
				FindByAttributeWalker fw1 = new FindByAttributeWalker(CoreNode.WT_REFERENCE, null);
				fw1.start(equipDef);
				List<CoreNode> results2 = fw1.getResults();
				for(CoreNode wtnode : results2)
				{
					stdout.println("   " + wtnode.getRelativePath(equipDef) + " --> " + wtnode.getAttribute(CoreNode.WT_REFERENCE, ""));
				}
			}
		}
   		catch(Exception e)
   		{
   			stderr.println(e.getMessage());
   		}
	}
}
