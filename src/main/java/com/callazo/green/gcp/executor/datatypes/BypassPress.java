package com.callazo.green.gcp.executor.datatypes;

/**
 * Plain data holder; its public fields are read and written by name through GQLAccessibleBase
 * reflection.
 */
public class BypassPress extends GQLAccessibleBase
{
	public float duct_sp_setpoint;	// duct pressure setpoint
	public float lat_duct_sp_setpoint;	// latched ductstatic low setpoint
}
