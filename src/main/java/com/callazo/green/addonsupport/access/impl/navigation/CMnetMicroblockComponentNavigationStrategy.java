/*
 * Finds a CMnet microblock component's parent by taking its tree parent's reference name and
 * asking a shared CMnet equipment strategy for that equipment's child of the same name.
 */
package com.callazo.green.addonsupport.access.impl.navigation;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import org.jetbrains.annotations.NotNull;

public class CMnetMicroblockComponentNavigationStrategy extends
		ExecBMicroblockComponentNavigationStrategy {

	private static CoreNodeNavigationStrategy eqStrategy
					= new CMnetEquipmentNavigationStrategy();

	public CMnetMicroblockComponentNavigationStrategy(){
		super();
    }

	@Override
	public @NotNull
	CoreNode getParentNode(@NotNull CoreNode node)
			throws CoreNotFoundException {
		// The parent is the microblock, resolved through the equipment
		CoreNode parentNode = node.getParent();
		String mbName = parentNode.getReferenceName();
		CoreNode eq = parentNode.findMyEquipment();
		// Throws CoreNotFoundException when no visible matching child exists.
		return eqStrategy.getChildNode(eq, mbName);
	}
}
