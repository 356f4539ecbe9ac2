package com.callazo.green.addonsupport.access.impl.navigation;

import com.callazo.green.addonsupport.access.impl.CoreEquipmentHelper;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CMnetMicroblockNavigationStrategy extends
		ExecBMicroblockNavigationStrategy {
	private static final CJTrace trace = new CJTrace( CMnetMicroblockNavigationStrategy.class );
	
	/*
	 * Keys into the map are microblock definitions.
	 * Values are lists of components we care about.
	 */
	private static final Map<String, List<MBCMapping>> componentInfo;
	static {
		Map<String, List<MBCMapping>> m = new HashMap<String, List<MBCMapping>>();
		m.put("cmnet/m$flow", Arrays.asList(
				new MBCMapping("fsp"), new MBCMapping("fslo"),
				new MBCMapping("heat"), new MBCMapping("flow"),
				new MBCMapping("open"), new MBCMapping("clos"),
				new MBCMapping("fan")));
		m.put("cmnet/m$flow2", Arrays.asList(
				new MBCMapping("fsp"), new MBCMapping("fslo"),
				new MBCMapping("heat"), new MBCMapping("flow"),
				new MBCMapping("open"), new MBCMapping("clos"),
				new MBCMapping("fan")));
		m.put("cmnet/m$fm", Arrays.asList(
				new MBCMapping("open"), new MBCMapping("clos")));		

		// The map and its lists are shared through getComponentInfo and are read without
		// synchronization, so they must not be changed after this block.
		componentInfo = m;
	}

	@Override
	public @NotNull
	CoreNode getChildNode(@NotNull CoreNode node, String referenceName)
			throws CoreNotFoundException {

		CoreNode child = null;

		String definition = CoreEquipmentHelper.getMicroblockDefinition(node);

		// Check if we are supposed to return a child node
		List<MBCMapping> mappings = componentInfo.get(definition);
		if (mappings != null) {
			for (MBCMapping mapping : mappings){
				if (mapping.getComponentName().equals(referenceName)){
					// we found the expected compnent, in this MB Definition
					// MicroBlock Components will always be under its respecitve
					// MicroBlock Parameter Legacy Equipment reference
					CoreNode eq = node.findMyEquipment();
					// getExpectedChild is used for legacy_fb and parameters, while a missing named
					// parameter or component throws CoreNotFoundException from getChild.
					CoreNode parametersNode = eq.getExpectedChild("legacy_fb").getExpectedChild("parameters");
					// Only the component name is used here; the mapping's core expression is
					// ignored for CMnet microblocks.
					child = parametersNode.getChild(node.getReferenceName()).getChild(referenceName);
					break;
				}
			}
		}
		
		if (child != null && child.getIsInvisible())
			// This is bizarre, wanted the specific component, but it is invisible, throw not found
			throw new CoreNotFoundException("Child of "+node+ " with reference name '"+referenceName+"' is invisible");

		if (child == null) // child is still null after attempting all approaches
			throw new CoreNotFoundException("Child of "+node+ " with reference name '"+referenceName+"' is not a microblock component");

		return child;
	}

	@Override @NotNull
	public List<CoreNode> getChildrenNodes(@NotNull CoreNode node) {
		return getChildrenNodes(node, componentInfo);
	}

	public static Map<String, List<MBCMapping>> getComponentInfo() {
		return componentInfo;
	}
}
