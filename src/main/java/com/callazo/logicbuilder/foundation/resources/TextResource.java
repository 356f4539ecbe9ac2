package com.callazo.logicbuilder.foundation.resources;

/**
 * A resource identified by a key that provides text.
 * 
 */
public interface TextResource
{
	/**
	 * Return the key associated with this resource.
	 * 
	 * @return
	 */
	String getKey();
	
	
	/**
	 * Return the text of this resource.
	 * 
	 * @return
	 */
	String getText();
}
