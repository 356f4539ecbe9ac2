/*
 * Single-method sink that prints a text message.
 */
package com.callazo.salamander.common;

public interface MessageInterface
{
	public void print(String message);
	
}
