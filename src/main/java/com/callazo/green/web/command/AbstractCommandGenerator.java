/*
 * Names the command-list node and builds a fresh command from each looked-up map entry.
 */
package com.callazo.green.web.command;

public interface AbstractCommandGenerator
{
	public abstract String getCommandNodePath();
	// Generates a command
	public abstract AbstractCommand generate(Object theClass);
}
