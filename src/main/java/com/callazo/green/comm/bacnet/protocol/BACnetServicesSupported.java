/*
 * Enumerates BACnet services. Each constant pairs a bit position (value) in the services-supported
 * bitstring with the service-choice code used in packets, and adds a display name and the protocol
 * revision that introduced the service. BACnetServer.getServicesSupported walks the constants in
 * declaration order, writes a bit at each value, and stops at the first constant whose revision is
 * above the device's. Confirmed and unconfirmed services number their choice codes separately, and
 * the server keeps them in separate handler maps.
 */
package com.callazo.green.comm.bacnet.protocol;

/**
 * Enumeration of services that a BACnet device (BACnetServer) may support
 */
public enum BACnetServicesSupported {
    ACKNOWLEDGE_ALARM(0, (byte) 0, "Acknowledge Alarm" ),
    CONFIRMED_COV_NOTIFICATION(1, (byte) 1, "Confirmed COV Notification" ),
    CONFIRMED_EVENT_NOTIFICATION(2, (byte) 2, "Confirmed Event Notification" ),
    GET_ALARM_SUMMARY(3, (byte) 3, "Get Alarm Summary" ),
    GET_ENROLLMENT_SUMMARY(4, (byte) 4, "Get Enrollment Summary" ),
    SUBSCRIBE_COV(5, (byte) 5, "Subscribe COV" ),
    ATOMIC_READ_FILE(6, (byte) 6, "Atomic Read File" ),
    ATOMIC_WRITE_FILE(7, (byte) 7, "Atomic Write File" ),
    ADD_LIST_ELEMENT(8, (byte) 8, "Add List Element" ),
    REMOVE_LIST_ELEMENT(9, (byte) 9, "Remove List Element" ),
    CREATE_OBJECT(10, (byte) 10, "Create Object" ),
    DELETE_OBJECT(11, (byte) 11, "Delete Object" ),
    READ_PROPERTY(12, (byte) 12, "Read Property" ),
    READ_PROPERTY_CONDITIONAL(13, (byte) 13, "Read Property Conditional" ),
    READ_PROPERTY_MULTIPLE(14, (byte) 14, "Read Property Multiple" ),
    WRITE_PROPERTY(15, (byte) 15, "Write Property" ),
    WRITE_PROPERTY_MULTIPLE(16, (byte) 16, "Write Property Multiple" ),
    DEVICE_COMMUNICATION_CONTROL(17, (byte) 17, "Device Communication Control" ),
    CONFIRMED_PRIVATE_TRANSFER(18, (byte) 18, "Confirmed Private Transfer" ),
    CONFIRMED_TEXT_MESSAGE(19, (byte) 19, "Confirmed Text Message" ),
    REINITIALIZE_DEVICE(20, (byte) 20, "Reinitialize Device" ),
    VT_OPEN(21, (byte) 21, "VT Open" ),
    VT_CLOSE(22, (byte) 22, "VT Close" ),
    VT_DATA(23, (byte) 23, "VT Data" ),
    AUTHENTICATE(24, (byte) 24, "Authenticate" ),
    REQUEST_KEY(25, (byte) 25, "Request Key" ),
    /**
     * I_AM restarts the choice numbering at 0 for unconfirmed services, while its bit position
     * continues at 26. For example, WHO_IS is bit 34 but choice 8, and isAppCommEnabled compares
     * received choices against that 8.
     */
    I_AM(26, (byte) 0, "I AM" ),
    I_HAVE(27, (byte) 1, "I HAVE" ),
    UNCONFIRMED_COV_NOTIFICATION(28, (byte) 2, "Unconfirmed COV Notification" ),
    UNCONFIRMED_EVENT_NOTIFICATION(29, (byte) 3, "Unconfirmed Event Notification" ),
    UNCONFIRMED_PRIVATE_TRANSFER(30, (byte) 4, "Unconfirmed Private Transfer" ),
    UNCONFIRMED_TEXT_MESSAGE(31, (byte) 5, "Unconfirmed Text Message" ),
    TIME_SYNCHRONIZATION(32, (byte) 6, "Time Synchronization" ),
    WHO_HAS(33, (byte) 7, "Who Has" ),
    WHO_IS(34, (byte) 8, "Who Is" ),
    /**
     * READ_RANGE is confirmed again, so its choice resumes the confirmed sequence at 26 while its
     * bit stays 35.
     */
    READ_RANGE(35, (byte) 26, "Read Range" ),
    UTC_TIME_SYNCHRONIZATION(36, (byte) 9, "UTC Time Synchronization" ),
    LIFE_SAFETY_OPERATION(37, (byte) 27, "Life Safety Operation" ),
    SUBSCRIBE_COV_PROPERTY(38, (byte) 28, "Subscribe COV Property" ),
    GET_EVENT_INFORMATION(39, (byte) 29, "Get Event Information" ),

    /**
     * From here each constant names the revision that added it. With a device at revision 14,
     * getServicesSupported emits bits 0 through 40, breaks at SUBSCRIBE_COV_MULTIPLE (revision
     * 18), and returns a 41-character string.
     */
    WRITE_GROUP(40, (byte) 10, "Write Group", 14),
    SUBSCRIBE_COV_MULTIPLE(41, (byte) 30, "Subscribe COV Multiple", 18),
    CONFIRMED_COV_MULTIPLE(42, (byte) 31, "Confirmed COV Multiple", 18),
    UNCONFIRMED_COV_MULTIPLE(43, (byte) 11, "Unconfirmed COV Multiple", 18),
    CONFIRMED_AUDIT_NOTIFICATION(44, (byte) 32, "Confirmed Audit Notification", 20),
    AUDIT_LOG_QUERY(45, (byte) 33, "Audit Log Query", 20),
    UNCONFIRMED_AUDIT_NOTIFICATION(46, (byte) 12, "Unconfirmed Audit Notification", 20),
    WHO_AM_I(47, (byte) 13, "Who Am I", 22),
    YOU_ARE(48, (byte) 14, "You Are", 22);

    private int value;
    private byte serviceChoice;
    private String name;
    /**
     * The default of 4 applies to constants built with the three-argument constructor, so services
     * through GET_EVENT_INFORMATION are reported for any device at revision 4 or higher.
     */
    private int requiredRevision = 4; // what rev this became part of the standard

    BACnetServicesSupported( int v, byte c, String text ) {
        value = v;
        serviceChoice = c;
        name = text;
    }

    BACnetServicesSupported( int v, byte c, String text, int revision ) {
        value = v;
        serviceChoice = c;
        name = text;
        requiredRevision = revision;
    }

    /**
     * This is the bit index in the supported-services string, not the wire code. BACnetServer
     * inserts into its list at this index, so values must run 0, 1, 2 and on in declaration order,
     * or the list insert would fail.
     */
    public int protocolValue( ) {
        return(value);
    }

    /**
     * This code is compared with a packet's service choice and used as the key of the handler
     * maps.
     */
    public byte getServiceChoice( ) {
        return( serviceChoice );
    }
    public int getRequiredRevision( ) {
        return( requiredRevision );
    }
    public String toString() {
        return( name );
    }
}
