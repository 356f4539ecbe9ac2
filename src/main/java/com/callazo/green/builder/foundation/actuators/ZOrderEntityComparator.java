/*
 * Orders entities by their position in the list given at construction, so sorting with it
 * reproduces that list's order. Lookup uses indexOf, so an entity missing from the list gets -1
 * and sorts before every entity that is present.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.entities.Entity;

import java.util.Comparator;
import java.util.List;

public class ZOrderEntityComparator implements Comparator {

	private List zOrderEntityList = null;
	
	public ZOrderEntityComparator(List zOrderEntityList) {
		this.zOrderEntityList = zOrderEntityList;
	}

	public int compare(Object entity1, Object entity2) {
		Entity e1 = (Entity)entity1;
		Entity e2 = (Entity)entity2;

		// Each comparison scans the list twice, so the cost grows with the list length.
		int entity1Index = zOrderEntityList.indexOf(e1);
		int entity2Index = zOrderEntityList.indexOf(e2);

		if (entity1Index > entity2Index){
			return 1;
		}
		else if (entity1Index < entity2Index){
			return -1;
		}
		else{
			return 0;
		}
	}
}
