package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

/**
 * Defines a BACnet request as a <code>CJServiceRequest</code>.  This allows
 * BACnet requests to be sent to the service queue.
 */
public class BACnetServiceRequest extends CJServiceRequest
{
    /**
     * Request type codes; values are not contiguous, so compare codes only against these
     * constants.
     */
    public static final int TYPE_UPLOAD_PROPERTY_NOLOGERROR = 100;
    public static final int TYPE_UPLOAD_PROPERTY_VALUE = 101;
    public static final int TYPE_DOWNLOAD_PROPERTY_VALUE = 102;
    public static final int TYPE_READ_RANGE = 103;
    public static final int TYPE_UPLOAD_FILE_VALUE = 106;
	public static final int TYPE_DOWNLOAD_FILE_VALUE = 107;
	public static final int TYPE_REINITIALIZE_DEVICE = 108;
	public static final int TYPE_CREATE_FILE_OBJECT = 109;
	public static final int TYPE_DELETE_OBJECT = 110;
	public static final int TYPE_ADD_LIST_ELEMENT = 111;
	public static final int TYPE_REMOVE_LIST_ELEMENT = 112;
	public static final int TYPE_WRITE_PROPERTY_MULTI = 113;
	public static final int TYPE_READ_PROPERTY_MULTI = 114;
	public static final int TYPE_READ_PROPERTY_MULTI_FALLBACK = 115;
	public static final int TYPE_ACKNOWLEDGE_ALARM = 117;
	public static final int TYPE_TIME_SYNCHRONIZATION = 118;
	public static final int TYPE_PRIVATE_TRANSFER = 119;
	public static final int TYPE_ENROLLMENT_SUMMARY = 120;
	public static final int TYPE_EVENT_INFORMATION = 121;
	public static final int TYPE_UTC_TIME_SYNCHRONIZATION = 122;
	public static final int TYPE_ALARM_SUMMARY = 123;
	public static final int TYPE_RNET_HOST_ID = 124;
	public static final int TYPE_COLOR_PRIME_READ = 125;
	public static final int TYPE_GENERIC_UNCONFIRMED = 128;
	public static final int TYPE_GENERIC_CONFIRMED = 129;
	public static final int TYPE_GENERIC_NETWORK_MESSAGE = 130;
	public static final int TYPE_PRIVATE_TRANSFER_UPLOAD = 131;
    public static final int TYPE_UPLOAD_PROPERTY_NORETRIES = 132;
    /**
     * TYPE_DEVICE_INFORMATION and TYPE_BXML are counted by neither isUploadRequest nor
     * isRPMTypeRequest.
     */
    public static final int TYPE_DEVICE_INFORMATION = 198;
    public static final int TYPE_BXML = 199;
    private boolean alwaysExecute = false;

    /**
     * Only stores the flag; acting on it is up to the code that handles the request.
     */
    public boolean isAlwaysExecute() {
        return alwaysExecute;
    }

    public void setAlwaysExecute(boolean alwaysExecute) {
        this.alwaysExecute = alwaysExecute;
    }

   /**
    * Creates a new instance of a <code>BACnetServiceRequest</code> object.
    * @param type requests type
    * @param priority priority of the request
    * @param containers request arguments
    * @param cb <code>CJServiceCallback</code> callback
    * @see com.callazo.green.common.service.CJServiceCallback
    */
	public BACnetServiceRequest(int type, int priority, Object containers, CJServiceCallback cb )
	{
		super( type, priority, containers, cb );
	}
	
    /**
     * Indicates whether some other object is "equal to" this one.
     * @param that the reference object with which to compare
     */
	@Override
	public boolean equals( Object that )
	{
		// Adds nothing to the inherited equality, and this class adds no hashCode of its own.
		return super.equals( that );
	}
	
	/**
	 * Indicates a single request type as a upload request.
	 * @return boolean of true to specify a upload request.
	 */
	public boolean isUploadRequest()
	{
		// Both read-property-multiple forms count as uploads through isRPMTypeRequest, so a new
		// RPM code should be added there.
		return getType() == TYPE_UPLOAD_PROPERTY_NOLOGERROR || 
		       getType() == TYPE_UPLOAD_PROPERTY_VALUE ||
		       getType() == TYPE_UPLOAD_PROPERTY_NORETRIES ||
               getType() == TYPE_PRIVATE_TRANSFER_UPLOAD ||
               getType() == TYPE_UPLOAD_FILE_VALUE ||
               isRPMTypeRequest() ||
               getType() == TYPE_COLOR_PRIME_READ;
	}

    public boolean isRPMTypeRequest() {
        return getType() == TYPE_READ_PROPERTY_MULTI || getType() == TYPE_READ_PROPERTY_MULTI_FALLBACK;
    }

    /**
	 * Returns a string representation of this object.
	 */
    @Override
    public String toString()
	{
		StringBuffer buf = new StringBuffer( );
        buf.append(super.toString());
		buf.append( " " );

		// Arguments are appended only when present, so a request without arguments ends in a
		// trailing space.
		if( getArgs( ) != null )
			buf.append( getArgs( ).toString( ) );

		return( buf.toString( ) );
    }
}
