package com.callazo.green.addonsupport.access.impl.navigation;

import com.callazo.green.addonsupport.access.impl.CoreEquipmentHelper;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ExecBMicroblockNavigationStrategy implements CoreNodeNavigationStrategy {
	private static final CJTrace trace = new CJTrace(ExecBMicroblockNavigationStrategy.class);
	
	/**
	 * This component is not a direct child; its expression goes through
	 * FLOW_EXCEPTION_REAL_PARENT_NAME, and the component strategy's parent logic depends on this
	 * name.
	 */
	public static final String FLOW_EXCEPTION_MBC_NAME = "percent_of_max_trend";
	public static final String FLOW_EXCEPTION_REAL_PARENT_NAME = "flow_input";
	
	/*
	 * Keys into the map are microblock definitions.
	 * Values are lists of components we care about.
	 */
	private static final Map<String, List<MBCMapping>> componentInfo;
	static {
		Map<String, List<MBCMapping>> m = new HashMap<String, List<MBCMapping>>();
		m.put("m$bfmx1", Arrays.asList(new MBCMapping("open"), new MBCMapping("close")));
		m.put("m$rs", Arrays.asList(new MBCMapping("zone_temp"), new MBCMapping("override_time_remaining")));
		m.put("m$rsf", Arrays.asList(new MBCMapping("zone_temp"), new MBCMapping("override_time_remaining")));
		// The two-argument mapping evaluates flow_input/percent_of_max_trend; every other mapping
		// evaluates its own name.
		m.put("m$flowx1", Arrays.asList(new MBCMapping("flow_input"), new MBCMapping(FLOW_EXCEPTION_MBC_NAME, FLOW_EXCEPTION_REAL_PARENT_NAME+"/"+FLOW_EXCEPTION_MBC_NAME), new MBCMapping("flow_setpoint"), new MBCMapping("fan_control"),
														new MBCMapping("damper_cycle_count")));
		m.put("m$baf", Arrays.asList(new MBCMapping("flow_input"), new MBCMapping("flow_tab")));
		m.put("m$gai2x1", Arrays.asList(new MBCMapping("primary"), new MBCMapping("secondary")));
		m.put("m$gbi2x1", Arrays.asList(new MBCMapping("primary"), new MBCMapping("secondary")));
		m.put("m$bclockx1", Arrays.asList(new MBCMapping("schedule")));
		m.put("m$btloclockx1", Arrays.asList(new MBCMapping("schedule")));
		m.put("m$bmsclockx1", Arrays.asList(new MBCMapping("schedule")));
		m.put("m$aclockx1", Arrays.asList(new MBCMapping("schedule")));
		m.put("m$bptax1", Arrays.asList(new MBCMapping("input")));
		m.put("m$btlox1", Arrays.asList(new MBCMapping("input")));
		m.put("m$bpwmx1", Arrays.asList(new MBCMapping("output")));
		m.put("m$ccnsch", Arrays.asList(new MBCMapping("schedule"), new MBCMapping("override_time_remaining"), new MBCMapping("schedulewrite")));
		m.put("m$bsptcs", Arrays.asList(new MBCMapping("occupied_cool_setpoint"), new MBCMapping("occupied_heat_setpoint"), new MBCMapping("unoccupied_cool_setpoint"),
				new MBCMapping("unoccupied_heat_setpoint"), new MBCMapping("cool_setpoint_adjust"), new MBCMapping("heat_setpoint_adjust"), new MBCMapping("effective_cool_setpoint"),
				new MBCMapping("effective_heat_setpoint"), new MBCMapping("zone_temp_trend_log"), new MBCMapping("occ_status_trend_log")));
		m.put("m$ccnsptcs", Arrays.asList(new MBCMapping("occupied_cool_setpoint"), new MBCMapping("occupied_heat_setpoint"), new MBCMapping("unoccupied_cool_setpoint"),
				new MBCMapping("unoccupied_heat_setpoint"), new MBCMapping("cool_setpoint_adjust"), new MBCMapping("heat_setpoint_adjust"), new MBCMapping("effective_cool_setpoint"),
				new MBCMapping("effective_heat_setpoint"), new MBCMapping("zone_temp_trend_log"), new MBCMapping("occ_status_trend_log")));

		componentInfo = m;
	}

	@Override
	public @NotNull CoreNode getChildNode(@NotNull CoreNode node, String referenceName) throws CoreNotFoundException {
		CoreNode child = null;
		String definition = CoreEquipmentHelper.getMicroblockDefinition(node);

		// Check if we are supposed to return a child node
		List<MBCMapping> mappings = componentInfo.get(definition);
		if (mappings != null) {
			for (MBCMapping mapping : mappings){
				if (mapping.getComponentName().equals(referenceName)){
					try {
						// A failed expression is only logged, and the loop moves on to any later
						// mapping with the same name.
						child = node.evalToNode(mapping.getCoreExpression());
						break; // if no exception, we found the correct component
					} catch (CoreExpressionException e) {
						trace.error("Error evaluating microblock component expression", e);
					}
				}
			}
		}
		
		// A component that exists but is invisible is reported as not found, the same as a missing
		// one.
		if (child != null && child.getIsInvisible())
			// This is bizarre, wanted the specific component, but it is invisible, throw not found
			throw new CoreNotFoundException("Child of "+node+ " with reference name '"+referenceName+"' is invisible");

		if (child == null) // child is still null after attempting all approaches
			throw new CoreNotFoundException("Child of "+node+ " with reference name '"+referenceName+"' is not a microblock component");

		return child;
	}

	/**
	 * The parent skips the microblock host and goes straight to the equipment.
	 */
	@Override
	public @NotNull CoreNode getParentNode(@NotNull CoreNode node) throws CoreNotFoundException {
		// The parent is what was expected
		return node.findMyEquipment();
	}

	/**
	 * Takes the map as a parameter so subclasses can pass their own table while reusing
	 * getChildNode, which is dispatched virtually.
	 */
	@NotNull
	protected List<CoreNode> getChildrenNodes(@NotNull CoreNode node, Map<String, List<MBCMapping>> componentInfo)
	{
		//Get the microblock components allowed for this microBlock type
		List<String> childrenNames = getMicroblockComponentNames(node, componentInfo);
		List<CoreNode> children = new ArrayList<CoreNode>(childrenNames.size());

		// We can map to the legacy microblock components directly from the Equipment node
		// through the named paths
		for (String childName : childrenNames)
			try {
				children.add(getChildNode(node, childName));
			} catch (CoreNotFoundException e) {
				// Missing or invisible components are logged and left out, so the list can be
				// shorter than the mapping count, and can be empty.
				trace.error("Didn't find expected microblock child named '" + childName + "' under " + node);
			}

		return children;
	}

	/* All microblocks instantiated today are under a MicroBlock Host object.
	 * That host object provides a pointer to a microblock equipment reference.
	 * Both resources have names that are the same as the Name of the microblock
	 * Microblock Components will be the children of the MicroBlock Equipment reference.
	 */
	@Override @NotNull
	public List<CoreNode> getChildrenNodes(@NotNull CoreNode node) {
		return getChildrenNodes(node, componentInfo);
	}
	
	@NotNull
	public static List<String> getMicroblockComponentNames(@NotNull CoreNode mbNode, Map<String, List<MBCMapping>> componentInfo){
		String definition = CoreEquipmentHelper.getMicroblockDefinition(mbNode);

		// Check if we are supposed to return a child node
		List<MBCMapping> mappings = componentInfo.get(definition);
		// Unknown definitions and a null definition both give an immutable empty list.
		if (mappings == null)
			// no componenets to add for this microblock
			return Collections.emptyList();

		List<String> childrenNames = new ArrayList<String>();
		for(MBCMapping mapping : mappings)
			childrenNames.add(mapping.getComponentName());

		return childrenNames;
	}

	/**
	 * Returns the shared map itself, not a copy.
	 */
	public static Map<String, List<MBCMapping>> getComponentInfo() {
		return componentInfo;
	}
}
