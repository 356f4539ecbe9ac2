package com.callazo.logicbuilder.foundation.junction;

import com.callazo.logicbuilder.foundation.Type;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.interfaces.Mistakable;

import java.awt.Point;
import java.util.List;

/**
 * This is a container for junctions.
 */
public interface JunctionContainer extends Highlightable, Mistakable
{
	public List<Junction> getJunctions();

	public void addJunction(Junction junction);
	public void removeJunction(Junction junction);
	
	/**
	 * 
	 * @param location the location to look at.
	 * @return the matching junction, if there's any at this location. Otherwise null.
	 */
	public Junction getJunctionAt(Point location);

	/**
	 * Get a junction near a location (note that this location is in Picture coordinates.
	 *
	 * @param location the location to search at.
	 * @param bias how far away from the location to search. a higher bias allows greater distances.
	 * @return the location of the junction found or null if there is no junction near the given location.
	 */
	public Point getJunctionLocation(Point location, double bias);

	/**
	 * True when this container shares a junction with the given container.
	 */
	public boolean isConnectedTo(JunctionContainer junctionContainer);
	
	public boolean isTerminator();
	
	/**
	 * Equivalent labels are the other containers treated as the same label.
	 */
	public boolean isLabel();
	public List getEquivalentLabels();
	public boolean isInput();

	public boolean hasType();
    public Type getType();
}
