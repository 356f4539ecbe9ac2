/*
 * Signals a conversion problem of one of four types, each mapped to a resource key. AuditMessage
 * uses that key to localize the exception when it appears as a message parameter.
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConversionException extends CJException {

    public static final int MISSING_RESOURCE = 0;
    public static final int INVALID_LINK = 1;
    public static final int INVALID_PROPERTY_RESOURCE = 2;
    public static final int MISSING_REQUIRED_ATTRIBUTE = 3;
    /**
     * Indexed by type, so the order of the keys must match the constants 0 to 3.
     */
    private static final List exceptionMessages;

    static {
        ArrayList temp = new ArrayList();
        temp.add("missing_resource_conversion_exception");
        temp.add("invalid_link_conversion_exception");
        temp.add("invalid_property_resource_conversion_exception");
        temp.add("missing_required_attribute_conversion_exception");
        exceptionMessages = Collections.unmodifiableList(temp);
    }

    private final int type;

    public ConversionException(int type) {
        this(type, "");
    }

    public ConversionException(int type, String additionalInfo) {
        super(additionalInfo);
        // The check runs after super, because Java requires super to come first; only 0 to 3 are
        // accepted, so a type of 4 throws.
        if ((type < 0) || (type >= exceptionMessages.size())) {
            throw new IllegalArgumentException("Invalid conversion exception type");
        }
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * For example, INVALID_LINK (1) yields "invalid_link_conversion_exception".
     */
    public String getTypeKey() {
        return (String) exceptionMessages.get(type);
    }

}
