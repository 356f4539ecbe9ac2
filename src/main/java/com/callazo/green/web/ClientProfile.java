/*
 * Holds a client's UI handler type as an int code, defaulting to HTMLIE, with conversion to and
 * from the three names; the screen width stays 200 as nothing sets it.
 */
package com.callazo.green.web;

import com.callazo.green.common.CJRuntimeException;

public class ClientProfile {
    public static final int HTMLIE = 3;
    public static final int HTMLW3C = 4;
    public static final int MOBILE = 5;

    public static final String HTMLIE_STRING = "HTMLIE";
    public static final String HTMLW3C_STRING = "HTMLW3C";
    public static final String MOBILE_STRING = "MOBILE";

    private int screenWidth = 200;
    private int handlerType = HTMLIE;

    public ClientProfile() {
    }

    public ClientProfile(int handler) {
        setHandlerType(handler);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getHandlerType() {
        return handlerType;
    }

    /**
     * Any int is accepted here; a value other than 3, 4 or 5 makes getHandlerTypeString throw.
     */
    public void setHandlerType(int handlerType) {
        this.handlerType = handlerType;
    }

    /**
     * Matching ignores case: "htmlw3c" upper-cases to HTMLW3C and sets 4. Unknown text throws with
     * handlerType unchanged, and null input fails on toUpperCase.
     */
    public void setHandlerType(String typeString) throws IllegalArgumentException {
        typeString = typeString.toUpperCase();
        if (typeString.equals(HTMLIE_STRING))
            handlerType = HTMLIE;
        else if (typeString.equals(HTMLW3C_STRING))
            handlerType = HTMLW3C;
        else if (typeString.equalsIgnoreCase(MOBILE_STRING))
            handlerType = MOBILE;
        else
            throw new IllegalArgumentException("type of '" + typeString + "' is not a valid UI handler type");
    }

    /**
     * Inverse of the string setter for codes 3 to 5.
     */
    public String getHandlerTypeString() {
        switch (handlerType) {
            case HTMLIE:
                return HTMLIE_STRING;
            case HTMLW3C:
                return HTMLW3C_STRING;
            case MOBILE:
                return MOBILE_STRING;
            default:
                throw new CJRuntimeException("ClientProfile handlerType has illegal value:" + handlerType);
        }
    }
}
