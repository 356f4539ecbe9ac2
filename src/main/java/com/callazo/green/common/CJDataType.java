package com.callazo.green.common;

/*
 ** ControlJ plug-in types
 */

public class CJDataType {
	/**
	 * Type codes run from 0 to 15 with no gaps.
	 */
	public static final short COMPLEX = 0;	/* data complex element */
	public static final short BOOLEAN = 1;	/* value is boolean value */
	public static final short BITSTRING = 2;	/* value is bit string */
	public static final short UNSIGNED = 3;	/* value is unsigned integer */
	public static final short INTEGER = 4;	/* value is 32 bit integer */
	public static final short REAL = 5;	/* value is floating point */
	public static final short DOUBLE = 6;	/* value is double pres. */
	public static final short OCTETSTRING = 7;/* value is octet string */
	public static final short STRING = 8;	/* value is char string */
	public static final short ENUMERATED = 9;	/* value is enumeration */
	public static final short DATE = 10;	/* value is calendar date */
	public static final short TIME = 11;	/* value is time of day */
	public static final short OBJID = 12;	/* value is 32 bit object id */
	public static final short NULL = 13;	/* used to pad empty data */
	public static final short ENUM_STRING = 14;/* value is enum with string */
	public static final short DATA_TABLE = 15;	/* value is Table Info (Datatable) */

	/**
	 * Is this data type in the 'numeric' family of data (i.e. UNSIGNED, INTEGER, REAL or DOUBLE)?
	 *
	 * @param dataType the data type
	 * @return true if the data type is in the numeric family and false otherwise
	 */
	public static boolean isNumericDataType(short dataType) {
		// Only these four count as numeric. BOOLEAN, BITSTRING, ENUMERATED, the string types and
		// the rest return false.
		return (dataType == INTEGER || dataType == DOUBLE || dataType == REAL
				|| dataType == UNSIGNED);
	}


}
