package com.callazo.logicbuilder.foundation.displayedfields.hardcoded;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

//Need to use the structural definition path to be able to use value names both in the Definition and DrawingGadget
public class ScheduleMultistateDefaultDisplayedField extends MultistateDefaultDisplayedField {

	/**
	 * Kept as a static constant. The base class reaches it only through getStateTextPath.
	 */
	private static final Path STATE_TEXT_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bmsclockx1']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/ARRAY[@reference-name='state_text']", "value");
	
	/**  
	 * The path to the state text value of the schedule multistate. 
	 */
	@Override
	protected Path getStateTextPath() {
		// The path names the schedule multistate block instead of the default multistate block. It
		// still points to the same state_text array layout.
		return STATE_TEXT_PATH; 
	}
	
	@Override
	public String toString() {
		return "ScheduleMultistateDefaultDisplayedField";
	}
}
