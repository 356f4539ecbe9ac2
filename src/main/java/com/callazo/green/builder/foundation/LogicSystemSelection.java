/*
 * Wraps one logic graphic property as a SystemSelection whose selection string is that property's
 * full path.
 */
package com.callazo.green.builder.foundation;

import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.common.foundation.LogicBuilderGraphicProperties;

public class LogicSystemSelection
		extends SystemSelection {
	private LogicBuilderGraphicProperties.GraphicProperty logicProperty;

	public LogicBuilderGraphicProperties.GraphicProperty getProperty ( ) {
		return logicProperty;
	}

	public String getSelection ( ) {
		return logicProperty.getFullPath();
	}

	public LogicSystemSelection ( LogicBuilderGraphicProperties.GraphicProperty logicProperty ) {
		this.logicProperty = logicProperty;
	}


}
