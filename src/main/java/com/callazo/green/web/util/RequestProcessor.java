/*
 * Contract for handling a parameter map within a user session and returning a result.
 */
package com.callazo.green.web.util;

import com.callazo.green.common.CJException;
import com.callazo.green.web.PlatformUserSession;

import java.util.Map;

public interface RequestProcessor {
    Object process( PlatformUserSession session, Map map ) throws CJException;
}
