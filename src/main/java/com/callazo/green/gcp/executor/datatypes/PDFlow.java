package com.callazo.green.gcp.executor.datatypes;

/**
 * Airflow values are read and written by field name through the reflective accessor.
 */
public class PDFlow extends GQLAccessibleBase
{
	public float min_cool;		// supply min cooling airflow
	public float max_cool;		// supply max cooling airflow
	public float reheat_min;    // supply reheat airflow
	public float min_heat;		// supply min heating airflow
	public float max_heat;		// supply max heating airflow
	public float vent;			// supply ventilating airflow
	public float damperpos;		// supply damper position
}
