package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;

/**
 * The interop memory download (the native FBLink library) failed. The code is FBLink's own
 * return code, or a negative step code of InteropMemDownload (-1 .. -5).
 */
public class FbLinkException extends CJException
{
    private final int code;

    public FbLinkException(int code, String message)
    {
        super(message);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    /**
     * Puts the code first: code -3 with message "x" gives "FBLink error -3: x".
     */
    public String getMessage()
    {
        return "FBLink error " + code + ": " + super.getMessage();
    }
}
