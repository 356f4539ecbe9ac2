/*
 * Abstract contract requiring subclasses to supply a name and an integer network number.
 */
package com.callazo.green.comm.connection;

public abstract class ConnectionParameterBase {
	public abstract String getName();

	public abstract int getNetwork();
}
