package com.callazo.logicbuilder.foundation.microblock;

import java.awt.Point;

/**
 * Implements a multiblock receptacle.
 */
public class MultiblockReceptacle extends ReceptacleInstance {
	


	/**
	 * Constructs this MultiblockReceptacle object.
	 * @param microblock - the multiblock that contains this.
	 * @param definition - the definition of this.
	 */
	public MultiblockReceptacle( Multiblock microblock, MultiblockReceptacleDefinition definition ) {
		super(microblock, definition);
	}
	
	/**
	 * Gets the Multiblock Input/Output point that is attached to this receptacle.
	 * @return - the Multiblock Input/Output point that is attached to this receptacle.
	 */
	public MultiblockIOPoint getMultiblockIOPoint() {
		// The IO point belongs to the definition, so all instances sharing a definition report the
		// same point.
		return ( (MultiblockReceptacleDefinition) definition ).getMultiblockIOPoint();
	}
	

	/**
	 * Gets the MultiblockReceptacleDefinition object that contains the definition of this object.
	 * @return - the MultiblockReceptacleDefinition object that contains the definition of this object.
	 */
	public MultiblockReceptacleDefinition getMultiblockReceptacleDefinition() {
		return (MultiblockReceptacleDefinition) definition;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append( "MultiblockReceptacle: " +  getIndex() + ", " + definition.getType().toString() + ", " + (definition.isInput() ? "input" : "output" ) );
		buffer.append( " , " + definition.getName() );
		Point location = getLocation();
		buffer.append( " \nAbsolute Location: (" + location.x + ", " + location.y + ")" );
		buffer.append( " \nOffset: (" + getOffset().x + ", " + getOffset().y + ")" );
		
		return buffer.toString();
	}
}
