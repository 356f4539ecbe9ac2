package com.callazo.green.builder.foundation.undoredo;

/**
 * TokenDescriptor is a description of the undo event.
 */
public interface TokenDescriptor
{
	/**
	 * Returns the descriptor key of the undo event.
	 * @return descriptor key
	 */
	public String getDescriptorKey();

}
