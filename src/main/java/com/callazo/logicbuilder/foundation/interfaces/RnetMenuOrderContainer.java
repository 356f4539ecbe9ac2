/*
 * Contract for supplying an ordered Microblock list, looking up the LogicBlock that holds a given
 * Microblock, and reading and writing one boolean display flag.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.microblock.Microblock;

import java.util.List;

public interface RnetMenuOrderContainer {
	
	public List<Microblock> getRnetMenuOrder();
	
	public LogicBlock findLogicBlock(Microblock microblock);
	
	public boolean showFirstValueOnSensorFor10Seconds();
	
	public void setShowFirstValueOnSensorFor10Seconds(boolean flag);
	
}
