/*
 * Lists the BACnet error classes, each with a numeric id and a display name, and get maps a
 * numeric id back to its constant.
 */
package com.callazo.green.addonsupport.bacnet;

/**
 * Error classes which can occur in a BACnet exception, e. g. in a {@link BACnetException}.
 *
 */
public enum ErrorClasses {
    device(0, "device"),
    object(1, "object"),
    property(2, "property"),
    resources(3, "resources"),
    security(4, "security"),
    services(5, "services"),
    vt(6, "vt"),
    communication(7, "communication"),
    /**
     * Ids 0x40 and 0x41 (64 and 65) sit apart from the 0 to 7 range; BACnetException assigns these
     * two for abort and reject causes.
     */
    abort(0x40, "abort"),
    reject(0x41, "reject"),
    ;
    private final int id;
    private final String name;

    ErrorClasses(int id, String strname) {
        this.id = id;
        this.name = strname;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A linear search over values(); an id with no match, such as 9, returns resources, so the
     * result is never null.
     */
    public static ErrorClasses get(int errorClassId) {
        for(ErrorClasses errorClass:values()) {
            if(errorClass.getId() == errorClassId) {
                return errorClass;
            }
        }
        return resources;
    }
}
