package com.callazo.green.web.commonheader;

public class Mismatch
{
	/**
	 * Empty server and field make rendering skip it; callers compare by identity to split tables.
	 */
	public static final Mismatch SPACER = new Mismatch("", "", "");
	/**
	 * Detected by identity to show an error text instead of the detail table.
	 */
	public static final Mismatch MISMATCH_ERROR = new Mismatch("MISMATCH_ERROR", "", "");

	public String key;			/* Used internally */
	public String label;		/* Parameter name - Description */
	public String server;		/* Value from the database */
	public String field;		/* Value from the controller */
	public boolean different;	/* Are they different */
	public String resolution;	/* Textual representation of the resolution (if any) >> not used */
	public Boolean resolveAsUpload;		/* Upload from field (true), download to field (false) or undecided (null) */

	/**
	 * different is false when both values are null or equal; one null and one non-null counts as
	 * different.
	 */
	public Mismatch(String label, String server, String field)
	{
		this.label = label;
		this.server = server;
		this.field = field;

		if(server == null)
			different = field != null;
		else
			different = !server.equals(field);
		resolveAsUpload = null;
	}

	public Mismatch(String label, String server, String field, String key)
	{
		this(label, server, field);
		this.key = key;
	}
}
