package com.callazo.green.core.data;

/**
 * The bacnet data types and the corresponding core data type mappings.  This is for when reading the data over the network from a DDC
 * which uses a bacnet data type, and then converting it into a data type that GBS can use.  This exists so the logic to
 * translate isn't littered throughout various core packages.
 */
public enum BacnetAndCoreDataTypesMap{
    /**
     * Each pair is (BACnet tag, core type); both lookups scan linearly and return the first match,
     * so values must stay unique in each column.
     */
    Null(     (byte) 0,  (short) 13),
    Boolean(  (byte) 1,  (short) 1),
    Unsinged( (byte) 2,  (short) 3),
    Integer(  (byte) 3,  (short) 4),
    Real(     (byte) 4,  (short) 5),
    OctetString((byte) 6,(short) 7),
    String(   (byte) 7,  (short) 8),
    Enumerated((byte) 9, (short) 9),
    Date(     (byte) 10, (short) 10),
    Time(     (byte) 11, (short) 11),
    ObjectId( (byte) 12, (short) 12),

    //bit string is not a simple mapping for either core or bacnet data type.
    BitString(  (byte) 8,  (short) 2);

	private short coreDataType;
	private byte bacnetDataType;

    BacnetAndCoreDataTypesMap(byte bacnetDataType, short coreDataType){
		this.bacnetDataType=bacnetDataType;
		this.coreDataType=coreDataType;
	}

	/**
	 * Throws RuntimeException for an unmapped type; e.g. core type 5 gives BACnet tag 4.
	 */
	public static byte getBacnetDataType(short coreDataType) {
       for(BacnetAndCoreDataTypesMap map: BacnetAndCoreDataTypesMap.values()) {
			if(coreDataType==map.coreDataType)
				return map.bacnetDataType;
		}
		throw new RuntimeException("BacnetAndCoreDataTypeMap.Map.getCoreDataType( byte bacnetDataType ): no mapped bacnet value for "+coreDataType+"!");
	}

	/**
	 * Throws RuntimeException for an unmapped tag such as 5; e.g. BACnet tag 12 gives core type
	 * 12.
	 */
	public static short getCoreDataType(byte bacnetDataType) {
       for(BacnetAndCoreDataTypesMap map: BacnetAndCoreDataTypesMap.values()) {
			if(bacnetDataType==map.bacnetDataType)
				return map.coreDataType;
		}
		throw new RuntimeException("BacnetAndCoreDataTypeMap.Map.getCoreDataType( byte bacnetDataType ): no mapped core value for "+bacnetDataType+"!");
	}

}
