/*
 * Orders entities by the x coordinate of their location, smallest first, so sorting with it lines
 * entities up left to right. Equal x values compare as equal.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.entities.Entity;

import java.util.Comparator;
import java.util.List;

public class XAxisLocationEntityComparator implements Comparator {

	private List zOrderEntityList = null;
	
	/**
	 * Both arguments must be Entity instances; anything else fails the cast.
	 */
	public int compare(Object entity1, Object entity2) {
		Entity e1 = (Entity)entity1;
		Entity e2 = (Entity)entity2;

		int entity1XAxisLocation = e1.getLocation().x;
		int entity2XAxisLocation = e2.getLocation().x;

		if (entity1XAxisLocation > entity2XAxisLocation){
			return 1;
		}
		else if (entity1XAxisLocation < entity2XAxisLocation){
			return -1;
		}
		else{
			return 0;
		}
	}
}
