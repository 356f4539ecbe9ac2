/*
 * Gives the command name, looked up lowercased in the command map, plus its arguments.
 */
package com.callazo.green.web.command;

public interface AbstractCommandContext
{
	public abstract String getCommand();
	public abstract String getArgs();
}
