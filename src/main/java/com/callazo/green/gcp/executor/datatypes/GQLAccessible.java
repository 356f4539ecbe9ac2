package com.callazo.green.gcp.executor.datatypes;

/**
 * An object whose properties can be reached by a path expression such as "os.present_value" or
 * "output2/value".
 */
public interface GQLAccessible
{
	public void evalAndSet(String expression, String value) throws Exception;

	public String eval(String expression) throws Exception;

	/**
	 * Resolves the expression once. The accessor can then be read or written many times.
	 */
	public GQLAccessor getGQLAccessor(String expression) throws Exception;
}
