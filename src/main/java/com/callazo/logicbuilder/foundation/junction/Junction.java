/*
 * Contract for a highlightable connection point with a location that can belong to several
 * junction containers, covering adding, removing and testing membership and listing the other
 * junctions reached through those containers.
 */
package com.callazo.logicbuilder.foundation.junction;

import com.callazo.logicbuilder.foundation.interfaces.Highlightable;

import java.awt.Point;
import java.util.List;

public interface Junction extends Highlightable
{
	public List<Junction> getRelatedJunctions();
	
	public void addJunctionContainer(JunctionContainer junctionContainer);
	public void removeJunctionContainer(JunctionContainer junctionContainer);
	public boolean hasJunctionContainer(JunctionContainer junctionContainer);

	public Point getJunctionLocation();
	
	public List<JunctionContainer> getJunctionContainers();
}
