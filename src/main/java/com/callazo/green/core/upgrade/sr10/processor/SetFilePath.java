/*
 * Gives a node that has no file path a default one built from its reference name: a driver path
 * for the three driver gcp types, compared case-insensitively, and an equipment path for all
 * others. Nodes named phantom are left alone.
 */
package com.callazo.green.core.upgrade.sr10.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;

public class SetFilePath implements Processor {
    @Override
    public void execute(CoreNode node) {
        if (node.hasAttribute(CoreNode.FILE_PATH))
            return; // we already have one

        if (node.getReferenceName().equals("phantom"))
            return;     // phantom

        String gcpType = node.getAttribute(CoreNode.GCP_TYPE);
        final String path;
        // Example: reference name abc with type CDRV gives drivers/abc.driver.
        if ("bdrv".equalsIgnoreCase(gcpType) || "cdrv".equalsIgnoreCase(gcpType) || "crdrv".equalsIgnoreCase(gcpType))
            path = "drivers/"+node.getReferenceName() + ".driver";
        else
            path ="programs/"+node.getReferenceName() + ".equipment";
        try {
            node.setAttribute(CoreNode.FILE_PATH, path);
        } catch (CJDataValueException e) {
            // ignore it then  :)
        }
    }
}
