package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

import org.jdom.Element;

/**
 * This DifferenceHandler is used to handle logic from LogicBuilder for 5.0 and against logic exported from Eikon 3.0.
 */
public class LogicBuilderFiveZeroDifferenceHandler extends LogicBuilderFourZeroDifferenceHandler {
	@Override
	public String toString() {
		return "3.0 Eikon to 5.0 LogicBuilder .logic (internal equipment)";
	}

	@Override
	public CompileVersion getCompileVersion() {
		return CompileVersion.FiveZero;
	}

	@Override
	public DifferenceLevel getDifferenceLevelForMissingDefaultValuesFromControl(String microblockDefinition, Element defaultElement, String expression, Librarian librarian) {
		DifferenceLevel differenceLevel = super.getDifferenceLevelForMissingDefaultValuesFromControl(microblockDefinition, defaultElement, expression, librarian);

		// Default values were handled by the superclass.
		// Otherwise check for (more specific) cases not handled by the superclass.
		if (differenceLevel == DifferenceLevel.UnknownDifference) {
			// Display names are always accepted as missing from the control.
			if (expression.equals(".display-name")) {
				return DifferenceLevel.IgnoredDifference;
			}
			else {
				CompileVersion minimumVersion = this.getMinimumCompileVersion(microblockDefinition, expression, librarian);
				// Ignored when the property first exists in this compile version or a later one,
				// so older control output cannot have it; an unknown minimum version stays
				// unknown.
				if (minimumVersion != null && !minimumVersion.isBefore(getCompileVersion())) {
					return DifferenceLevel.IgnoredDifference;
				}
				return DifferenceLevel.UnknownDifference;
			}
		}
		return differenceLevel;
	}
}
