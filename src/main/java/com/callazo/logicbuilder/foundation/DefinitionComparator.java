/*
 * Orders Definition objects by definition name, ignoring case; any argument of another type throws
 * ClassCastException at the cast.
 */
package com.callazo.logicbuilder.foundation;

import com.callazo.logicbuilder.foundation.interfaces.Definition;

import java.util.Comparator;

public class DefinitionComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		Definition d1 = (Definition) o1;
		Definition d2 = (Definition) o2;
		return d1.getDefinitionName().compareToIgnoreCase(d2.getDefinitionName());
	}

}
