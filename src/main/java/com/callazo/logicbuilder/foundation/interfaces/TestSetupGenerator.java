/*
 * Contract for writing test-setup code for a reference LogicBlock under an Rnet name and point.
 * All output and bookkeeping go through a callback object, which tracks variable indexes by name,
 * indentation level, the variable name given to each dataset, selection state and the appended
 * text.
 */
package com.callazo.logicbuilder.foundation.interfaces;

import com.callazo.logicbuilder.foundation.LogicBlock;

public interface TestSetupGenerator {
	interface GeneratorInteraction {
		int getVariableIndex(String variableName);

		void incrementVariableIndex(String variableName);

		void addString(String string);

		void incrememntIndentionLevel();

		void decrememntIndentionLevel();

		String getLineIndentionString();

		String getVariableName(Object dataset);

		void setVariableName(Object dataset, String variableName);

		boolean isSelected(Object dataset, LogicBlock logicBlock);
	
	}
	void generateTestSetupCode(String rnetName, String rnetPoint, GeneratorInteraction generatorInteraction, LogicBlock referenceBlock);
}
