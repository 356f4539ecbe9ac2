package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

import org.jdom.Element;

/**
 * This DifferenceHandler is used to handle logic from LogicBuilder for 6.0 and against logic exported from Eikon 3.0.
 */
public class LogicBuilderSixZeroDifferenceHandler extends LogicBuilderFourZeroDifferenceHandler {
	@Override
	public String toString() {
		return "3.0 Eikon to 6.0 LogicBuilder .logic (internal equipment)";
	}

	@Override
	public CompileVersion getCompileVersion() {
		// Reported as Gen5; handler lookups match on this value, not on the display text.
		return CompileVersion.Gen5;
	}

	@Override
	public DifferenceLevel getDifferenceLevelForMissingDefaultValuesFromControl(String microblockDefinition, Element defaultElement, String expression, Librarian librarian) {
		// All default values missing from the control are ignored.
		return DifferenceLevel.IgnoredDifference;
	}
}
