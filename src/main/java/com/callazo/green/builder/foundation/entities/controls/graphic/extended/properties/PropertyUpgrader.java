/*
 * Uses a stored version attribute to decide whether a saved control element is older than its
 * control definition, and if so passes it to the upgrade step.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ExtensionProvidedControlAdapter;
import com.callazo.green.common.foundation.JDomUtility;

import org.jdom.Element;

public class PropertyUpgrader {
    public final static String FILE_VERSION = "file-version";

    public void checkForUpgrade(Element controlElement, ExtensionProvidedControlAdapter controlAdapter) {
        // A missing attribute reads as -1, so against a definition version of 2 the test -1 < 2
        // holds and the upgrade step runs. Equal or newer versions skip it.
        int currentFileVersion = JDomUtility.getAttributeAsInt(controlElement, FILE_VERSION, -1);
        if (currentFileVersion < controlAdapter.getControlDefinition().getCurrentFileVersion())
            performUpgrade(controlElement, controlAdapter);
    }

    private void performUpgrade(Element controlElement, ExtensionProvidedControlAdapter controlAdapter) {
    }
}
