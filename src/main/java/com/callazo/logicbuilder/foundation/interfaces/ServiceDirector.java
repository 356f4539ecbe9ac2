package com.callazo.logicbuilder.foundation.interfaces;

/**
 * this class hands out "services". Every "service" is retrieved by passing its class into "getService".
 */
public interface ServiceDirector {
	
	/**
	 * Returns the service registered for the given class, typed as that class.
	 */
	public <T> T getService(Class<T> service);
}
