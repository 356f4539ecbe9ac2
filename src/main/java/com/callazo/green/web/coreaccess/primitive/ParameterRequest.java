package com.callazo.green.web.coreaccess.primitive;

import java.util.Enumeration;

// access to the parameters of a request
public interface ParameterRequest
{
	/**
	 * Returns the raw value of the named parameter.
	 */
	String getParameter(String name);

	/**
	 * Returns the value with line breaks normalised to "\n".
	 */
	String getInternationalParameter(String name);

    /**
     * Returns the names of the parameters contained in this request.
     *
     * @return an {@code Enumeration} of {@code String} objects, each {@code String}
     * containing the name of a request parameter
     */
	Enumeration<String> getParameterNames();
	
}
