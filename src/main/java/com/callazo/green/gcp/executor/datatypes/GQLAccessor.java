package com.callazo.green.gcp.executor.datatypes;

/**
 * Reads and writes one resolved property as text.
 */
public interface GQLAccessor
{
	public String get() throws Exception;

	/**
	 * Values pass as text in both directions.
	 */
	public void set(String value) throws Exception;
}
