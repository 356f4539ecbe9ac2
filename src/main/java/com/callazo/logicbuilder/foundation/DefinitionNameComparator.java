/*
 * Orders name strings case-insensitively; a null argument throws NullPointerException from
 * compareToIgnoreCase.
 */
package com.callazo.logicbuilder.foundation;

import java.util.Comparator;

public class DefinitionNameComparator implements Comparator<String> {

	public int compare(String obj1, String obj2) {
		String n1 = obj1;
		String n2 = obj2;
		return n1.compareToIgnoreCase(n2);
	}
}
