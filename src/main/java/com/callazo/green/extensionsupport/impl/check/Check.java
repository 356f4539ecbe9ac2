package com.callazo.green.extensionsupport.impl.check;

import com.callazo.green.extensionsupport.impl.BaseExtensionImpl;

/**
 * One licence requirement of an extension.
 */
public interface Check
{
    /**
     * @throws Exception when the extension does not meet the requirement; the message says why
     */
    void performCheck(BaseExtensionImpl extension) throws Exception;
}
